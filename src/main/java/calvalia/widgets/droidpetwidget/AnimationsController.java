/*
 * Turns named frame lists into drawable resource ids and steps through them one frame per call, so
 * a caller animates the pet by repeatedly asking for the next image. The constructor builds every
 * scene up front through buildScene and stores the id arrays in scenesHashMap under keys such as
 * "idle_1". Common scenes use their frame names directly, while the rest are prefixed with the
 * type passed in. A caller picks a scene with setScene and then polls getNextDrawable. The
 * three-argument setScene plays a scene a fixed number of passes and then switches to a follow-up
 * scene that repeats without end.
 */
package calvalia.widgets.droidpetwidget;

import android.content.Context;

import java.util.HashMap;

public class AnimationsController {
	/**
	 * Index of the frame getNextDrawable returns next; it may equal the scene length, which makes
	 * the following call wrap it back to 0.
	 */
	private int currentFrame = 0;
	private String currentSceneKey;
	private String nextSceneKey;
	/**
	 * Drawable ids of the active scene; null until setScene is called, or when the chosen key was
	 * never built.
	 */
	private int currentScene[];
	/**
	 * Number of the pass now playing, starting at 1; it is only counted while maxLoops is nonzero.
	 */
	private int loopCounter = 1;
	/**
	 * Passes the current scene plays before switching to nextSceneKey; 0 means the scene repeats
	 * without end.
	 */
	private int maxLoops = 0;
	/**
	 * Prefix joined with an underscore to every type-dependent frame name in buildScene.
	 */
	private String type;
	private Context context;
	/**
	 * Maps each scene key to its id array; the constructor fills it once and later code only reads
	 * it.
	 */
	private HashMap<String,int[]> scenesHashMap = new HashMap<String,int[]>();
		
		// COMMON
		private String[] sleep =  new String[]{"sleep_1","sleep_2"};
		private String[] shower =  new String[]{"shower_1","shower_2"};
		private String[] medicine =  new String[]{"medicine_1","medicine_2","medicine_3","medicine_4","medicine_5"};
		private String[] cuddle =  new String[]{"cuddle_1","cuddle_2"};
		private String[] row =  new String[]{"row_1","row_2"};
		private String[] dead =  new String[]{"dead_1"};
		
		/**
		 * Type-dependent frame lists start here: each name is looked up with the type prefix, so
		 * with a type of t, "0_idle_1" becomes t_0_idle_1.
		 */
		private String[] idle0 = new String[]{"0_idle_1","0_idle_2"};
		private String[] idle0b = new String[]{"0b_idle_1","0b_idle_2"};

		/**
		 * Each stage group repeats the same eight scenes, and only the idle lists differ in length
		 * (18, 18, 18, 14, 16, 22 and 15 frames); getNextDrawable wraps at whatever length a list
		 * has.
		 */
		private String[] idle1 = new String[]{"1_idle_1","1_idle_2","1_idle_3","1_idle_4","1_idle_5","1_idle_6","1_idle_7","1_idle_8","1_idle_9","1_idle_10","1_idle_11","1_idle_12","1_idle_13","1_idle_14","1_idle_15","1_idle_16","1_idle_17","1_idle_18"};
		private String[] angry1 = new String[]{"1_angry_1","1_angry_2"};
		private String[] physic1 = new String[]{"1_physic_1","1_physic_2"};
		private String[] mental1 = new String[]{"1_mental_1","1_mental_2"};
		private String[] sayNo1 = new String[]{"1_sayno_1","1_sayno_2"};
		private String[] eatfat1 = new String[]{"1_eatfat_1","1_eatfat_2","1_eatfat_3","1_eatfat_4","1_eatfat_5","1_eatfat_6","1_eatfat_7","1_eatfat_8"};
		private String[] eatmedium1 = new String[]{"1_eatmedium_1","1_eatmedium_2","1_eatmedium_3","1_eatmedium_4","1_eatmedium_5","1_eatmedium_6","1_eatmedium_7","1_eatmedium_8"};
		private String[] eathealthy1 = new String[]{"1_eathealthy_1","1_eathealthy_2","1_eathealthy_3","1_eathealthy_4","1_eathealthy_5","1_eathealthy_6","1_eathealthy_7","1_eathealthy_8"};


		private String[] idle2 = new String[]{"2_idle_1","2_idle_2","2_idle_3","2_idle_4","2_idle_5","2_idle_6","2_idle_7","2_idle_8","2_idle_9","2_idle_10","2_idle_11","2_idle_12","2_idle_13","2_idle_14","2_idle_15","2_idle_16","2_idle_17","2_idle_18"};
		private String[] angry2 = new String[]{"2_angry_1","2_angry_2"};
		private String[] physic2 = new String[]{"2_physic_1","2_physic_2"};
		private String[] mental2 = new String[]{"2_mental_1","2_mental_2"};
		private String[] sayNo2 = new String[]{"2_sayno_1","2_sayno_2"};
		private String[] eatfat2 = new String[]{"2_eatfat_1","2_eatfat_2","2_eatfat_3","2_eatfat_4","2_eatfat_5","2_eatfat_6","2_eatfat_7","2_eatfat_8"};
		private String[] eatmedium2 = new String[]{"2_eatmedium_1","2_eatmedium_2","2_eatmedium_3","2_eatmedium_4","2_eatmedium_5","2_eatmedium_6","2_eatmedium_7","2_eatmedium_8"};
		private String[] eathealthy2 = new String[]{"2_eathealthy_1","2_eathealthy_2","2_eathealthy_3","2_eathealthy_4","2_eathealthy_5","2_eathealthy_6","2_eathealthy_7","2_eathealthy_8"};

		private String[] idle3a = new String[]{"3a_idle_1","3a_idle_2","3a_idle_3","3a_idle_4","3a_idle_5","3a_idle_6","3a_idle_7","3a_idle_8","3a_idle_9","3a_idle_10","3a_idle_11","3a_idle_12","3a_idle_13","3a_idle_14","3a_idle_15","3a_idle_16","3a_idle_17","3a_idle_18"};
		private String[] angry3a = new String[]{"3a_angry_1","3a_angry_2"};
		private String[] physic3a = new String[]{"3a_physic_1","3a_physic_2"};
		private String[] mental3a = new String[]{"3a_mental_1","3a_mental_2"};
		private String[] sayNo3a = new String[]{"3a_sayno_1","3a_sayno_2"};
		private String[] eatfat3a = new String[]{"3a_eatfat_1","3a_eatfat_2","3a_eatfat_3","3a_eatfat_4","3a_eatfat_5","3a_eatfat_6","3a_eatfat_7","3a_eatfat_8"};
		private String[] eatmedium3a = new String[]{"3a_eatmedium_1","3a_eatmedium_2","3a_eatmedium_3","3a_eatmedium_4","3a_eatmedium_5","3a_eatmedium_6","3a_eatmedium_7","3a_eatmedium_8"};
		private String[] eathealthy3a = new String[]{"3a_eathealthy_1","3a_eathealthy_2","3a_eathealthy_3","3a_eathealthy_4","3a_eathealthy_5","3a_eathealthy_6","3a_eathealthy_7","3a_eathealthy_8"};

		
		private String[] idle3b = new String[]{"3b_idle_1","3b_idle_2","3b_idle_3","3b_idle_4","3b_idle_5","3b_idle_6","3b_idle_7","3b_idle_8","3b_idle_9","3b_idle_10","3b_idle_11","3b_idle_12","3b_idle_13","3b_idle_14"};
		private String[] angry3b = new String[]{"3b_angry_1","3b_angry_2"};
		private String[] physic3b = new String[]{"3b_physic_1","3b_physic_2"};
		private String[] mental3b = new String[]{"3b_mental_1","3b_mental_2"};
		private String[] sayNo3b = new String[]{"3b_sayno_1","3b_sayno_2"};
		private String[] eatfat3b = new String[]{"3b_eatfat_1","3b_eatfat_2","3b_eatfat_3","3b_eatfat_4","3b_eatfat_5","3b_eatfat_6","3b_eatfat_7","3b_eatfat_8"};
		private String[] eatmedium3b = new String[]{"3b_eatmedium_1","3b_eatmedium_2","3b_eatmedium_3","3b_eatmedium_4","3b_eatmedium_5","3b_eatmedium_6","3b_eatmedium_7","3b_eatmedium_8"};
		private String[] eathealthy3b = new String[]{"3b_eathealthy_1","3b_eathealthy_2","3b_eathealthy_3","3b_eathealthy_4","3b_eathealthy_5","3b_eathealthy_6","3b_eathealthy_7","3b_eathealthy_8"};

		private String[] idle4a = new String[]{"4a_idle_1","4a_idle_2","4a_idle_3","4a_idle_4","4a_idle_5","4a_idle_6","4a_idle_7","4a_idle_8","4a_idle_9","4a_idle_10","4a_idle_11","4a_idle_12","4a_idle_13","4a_idle_14","4a_idle_15","4a_idle_16"};
		private String[] angry4a = new String[]{"4a_angry_1","4a_angry_2"};
		private String[] physic4a = new String[]{"4a_physic_1","4a_physic_2"};
		private String[] mental4a = new String[]{"4a_mental_1","4a_mental_2"};
		private String[] sayNo4a = new String[]{"4a_sayno_1","4a_sayno_2"};
		private String[] eatfat4a = new String[]{"4a_eatfat_1","4a_eatfat_2","4a_eatfat_3","4a_eatfat_4","4a_eatfat_5","4a_eatfat_6","4a_eatfat_7","4a_eatfat_8"};
		private String[] eatmedium4a = new String[]{"4a_eatmedium_1","4a_eatmedium_2","4a_eatmedium_3","4a_eatmedium_4","4a_eatmedium_5","4a_eatmedium_6","4a_eatmedium_7","4a_eatmedium_8"};
		private String[] eathealthy4a = new String[]{"4a_eathealthy_1","4a_eathealthy_2","4a_eathealthy_3","4a_eathealthy_4","4a_eathealthy_5","4a_eathealthy_6","4a_eathealthy_7","4a_eathealthy_8"};

		private String[] idle4b = new String[]{"4b_idle_1","4b_idle_2","4b_idle_3","4b_idle_4","4b_idle_5","4b_idle_6","4b_idle_7","4b_idle_8","4b_idle_9","4b_idle_10","4b_idle_11","4b_idle_12","4b_idle_13","4b_idle_14","4b_idle_15","4b_idle_16","4b_idle_17","4b_idle_18","4b_idle_19","4b_idle_20","4b_idle_21","4b_idle_22"};
		private String[] angry4b = new String[]{"4b_angry_1","4b_angry_2"};
		private String[] physic4b = new String[]{"4b_physic_1","4b_physic_2"};
		private String[] mental4b = new String[]{"4b_mental_1","4b_mental_2"};
		private String[] sayNo4b = new String[]{"4b_sayno_1","4b_sayno_2"};
		private String[] eatfat4b = new String[]{"4b_eatfat_1","4b_eatfat_2","4b_eatfat_3","4b_eatfat_4","4b_eatfat_5","4b_eatfat_6","4b_eatfat_7","4b_eatfat_8"};
		private String[] eatmedium4b = new String[]{"4b_eatmedium_1","4b_eatmedium_2","4b_eatmedium_3","4b_eatmedium_4","4b_eatmedium_5","4b_eatmedium_6","4b_eatmedium_7","4b_eatmedium_8"};
		private String[] eathealthy4b = new String[]{"4b_eathealthy_1","4b_eathealthy_2","4b_eathealthy_3","4b_eathealthy_4","4b_eathealthy_5","4b_eathealthy_6","4b_eathealthy_7","4b_eathealthy_8"};

		private String[] idle4c = new String[]{"4c_idle_1","4c_idle_2","4c_idle_3","4c_idle_4","4c_idle_5","4c_idle_6","4c_idle_7","4c_idle_8","4c_idle_9","4c_idle_10","4c_idle_11","4c_idle_12","4c_idle_13","4c_idle_14","4c_idle_15"};
		private String[] angry4c = new String[]{"4c_angry_1","4c_angry_2"};
		private String[] physic4c = new String[]{"4c_physic_1","4c_physic_2"};
		private String[] mental4c = new String[]{"4c_mental_1","4c_mental_2"};
		private String[] sayNo4c = new String[]{"4c_sayno_1","4c_sayno_2"};
		private String[] eatfat4c = new String[]{"4c_eatfat_1","4c_eatfat_2","4c_eatfat_3","4c_eatfat_4","4c_eatfat_5","4c_eatfat_6","4c_eatfat_7","4c_eatfat_8"};
		private String[] eatmedium4c = new String[]{"4c_eatmedium_1","4c_eatmedium_2","4c_eatmedium_3","4c_eatmedium_4","4c_eatmedium_5","4c_eatmedium_6","4c_eatmedium_7","4c_eatmedium_8"};
		private String[] eathealthy4c = new String[]{"4c_eathealthy_1","4c_eathealthy_2","4c_eathealthy_3","4c_eathealthy_4","4c_eathealthy_5","4c_eathealthy_6","4c_eathealthy_7","4c_eathealthy_8"};
		
		/**
		 * Both context and type must be assigned before the first buildScene call because
		 * buildScene reads them. All resource lookups happen here, so playback later is only array
		 * reads. No scene is selected yet, so getNextDrawable returns -1 until setScene is called.
		 */
		public AnimationsController(Context context, String type) {
			this.type = type;
			this.context = context;
			
			// These six keys take the type-independent path, so the same drawables serve every
			// type.
			buildScene("sleep",sleep,true);
			buildScene("shower",shower,true);
			buildScene("medicine",medicine,true);
			buildScene("cuddle",cuddle,true);
			buildScene("row",row,true);
			buildScene("dead",dead,true);
			
			// Keys here follow the scene_stage pattern, e.g. "say_no_4b"; callers must pass
			// exactly these strings to setScene.
			buildScene("idle_0",idle0,false);
			buildScene("idle_0b",idle0b,false);
			
			buildScene("idle_1",idle1,false);
			buildScene("angry_1",angry1,false);
			buildScene("physic_1",physic1,false);
			buildScene("mental_1",mental1,false);
			buildScene("say_no_1",sayNo1,false);
			buildScene("eatfat_1",eatfat1,false);
			buildScene("eatmedium_1",eatmedium1,false);
			buildScene("eathealthy_1",eathealthy1,false);

			buildScene("idle_2",idle2,false);
			buildScene("angry_2",angry2,false);
			buildScene("physic_2",physic2,false);
			buildScene("mental_2",mental2,false);
			buildScene("say_no_2",sayNo2,false);
			buildScene("eatfat_2",eatfat2,false);
			buildScene("eatmedium_2",eatmedium2,false);
			buildScene("eathealthy_2",eathealthy2,false);

			buildScene("idle_3a",idle3a,false);
			buildScene("angry_3a",angry3a,false);
			buildScene("physic_3a",physic3a,false);
			buildScene("mental_3a",mental3a,false);
			buildScene("say_no_3a",sayNo3a,false);
			buildScene("eatfat_3a",eatfat3a,false);
			buildScene("eatmedium_3a",eatmedium3a,false);
			buildScene("eathealthy_3a",eathealthy3a,false);

			buildScene("idle_3b",idle3b,false);
			buildScene("angry_3b",angry3b,false);
			buildScene("physic_3b",physic3b,false);
			buildScene("mental_3b",mental3b,false);
			buildScene("say_no_3b",sayNo3b,false);
			buildScene("eatfat_3b",eatfat3b,false);
			buildScene("eatmedium_3b",eatmedium3b,false);
			buildScene("eathealthy_3b",eathealthy3b,false);

			buildScene("idle_4a",idle4a,false);
			buildScene("angry_4a",angry4a,false);
			buildScene("physic_4a",physic4a,false);
			buildScene("mental_4a",mental4a,false);
			buildScene("say_no_4a",sayNo4a,false);
			buildScene("eatfat_4a",eatfat4a,false);
			buildScene("eatmedium_4a",eatmedium4a,false);
			buildScene("eathealthy_4a",eathealthy4a,false);

			buildScene("idle_4b",idle4b,false);
			buildScene("angry_4b",angry4b,false);
			buildScene("physic_4b",physic4b,false);
			buildScene("mental_4b",mental4b,false);
			buildScene("say_no_4b",sayNo4b,false);
			buildScene("eatfat_4b",eatfat4b,false);
			buildScene("eatmedium_4b",eatmedium4b,false);
			buildScene("eathealthy_4b",eathealthy4b,false);

			buildScene("idle_4c",idle4c,false);
			buildScene("angry_4c",angry4c,false);
			buildScene("physic_4c",physic4c,false);
			buildScene("mental_4c",mental4c,false);
			buildScene("say_no_4c",sayNo4c,false);
			buildScene("eatfat_4c",eatfat4c,false);
			buildScene("eatmedium_4c",eatmedium4c,false);
			buildScene("eathealthy_4c",eathealthy4c,false);

		}
		
		/**
		 * Resolves each frame name to a drawable id in order and keeps one slot per name, so the
		 * id array matches sceneDefinition in length and order. Resources.getIdentifier returns 0
		 * when no drawable has that name, so a missing frame is stored as 0 rather than dropped.
		 * Putting an existing key again replaces the earlier array.
		 */
		private void buildScene(String sceneKey, String[] sceneDefinition, Boolean isTypeIndependent) {
			int[] scene = new int[sceneDefinition.length];
			int i = 0;
			for (String sceneFrameDefinition: sceneDefinition) {
				int id;
				if (isTypeIndependent) {
					id = context.getResources().getIdentifier(sceneFrameDefinition, "drawable", context.getPackageName());
				} else {
					// For type t and frame "2_angry_1", the lookup name is t_2_angry_1.
					String completeRef = type + "_" + sceneFrameDefinition;
					id = context.getResources().getIdentifier(completeRef, "drawable", context.getPackageName());
				}
				scene[i] = id;
				i++;
			}
			scenesHashMap.put(sceneKey, scene);
		}

		/**
		 * Starts a scene that repeats without end, because a maxLoops of 0 makes
		 * incrementLoopCounter do nothing. An unknown key leaves currentScene null, so
		 * getNextDrawable yields -1 while getScene still reports that key.
		 */
		public void setScene(String sceneKey) {
	        try{
				currentFrame = 0;
				currentSceneKey = sceneKey;
				currentScene = scenesHashMap.get(sceneKey);
				// loopCounter is reset by the three-argument form, which starts a finite scene.
				maxLoops = 0;
	        } catch(IndexOutOfBoundsException e){
	        }
		}

		/**
		 * Plays sceneKey for loopsNumber full passes, then switches to nextSceneKey, which repeats
		 * without end. Example with angry_1 (2 frames), 2 loops and idle_1 next: calls 1 to 4
		 * return angry frames 0, 1, 0, 1. On call 5 the index is 2, so the counter goes to 3,
		 * which exceeds 2, and idle_1 frame 0 is returned. A loopsNumber of 0 acts like the
		 * one-argument form, and 1 or any negative value ends after one pass.
		 */
		public void setScene(String sceneKey, int loopsNumber, String nextSceneKey) {
	        try{
				currentFrame = 0;
				maxLoops = loopsNumber;
				// The pass now starting counts as pass 1; without this reset, a count left over
				// from an earlier finite scene would cut this one short.
				loopCounter = 1;
				this.nextSceneKey = nextSceneKey;
				currentSceneKey = sceneKey;
				currentScene = scenesHashMap.get(sceneKey);
	        } catch(IndexOutOfBoundsException e){
	        }
		}
		
		/**
		 * Runs once per completed pass, when the frame index has run past the end. The switch goes
		 * through the one-argument setScene, which zeroes maxLoops, so the follow-up scene is
		 * never counted; loopCounter is reset to 1 only after that call.
		 */
		private void incrementLoopCounter() {
			if (maxLoops != 0) {
				loopCounter++;
				if (loopCounter > maxLoops) {
					setScene(nextSceneKey);
					loopCounter = 1;
				}
			}
		}

		/**
		 * Returns the last key passed to setScene or reached by a finished finite scene, even when
		 * that key has no built scene.
		 */
		public String getScene() {
			return currentSceneKey;
		}
		
		/**
		 * Returns the id of the current frame and advances by one, so each call moves the
		 * animation one step; -1 means no scene is active. A result of 0 comes from a frame name
		 * that matched no drawable.
		 */
		public int getNextDrawable() {
			int result;
			if (currentScene == null) {
				result = -1;
			} else {
				// Wrapping happens on the call after the last frame, so a pass is counted only
				// when the next frame is actually requested.
				if (currentFrame >= currentScene.length) {
					currentFrame = 0;
					// May replace currentScene, so the frame read below comes from the new scene
					// when the loop limit was reached; an unbuilt follow-up gives -1.
					incrementLoopCounter();
				}
				result = (currentScene == null) ? -1 : currentScene[currentFrame++];
			}
			return result;
		}
		
		
	}
