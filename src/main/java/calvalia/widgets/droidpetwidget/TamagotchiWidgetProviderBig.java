package calvalia.widgets.droidpetwidget;

/**
 * The big widget: the same provider with its own layout.
 */
public class TamagotchiWidgetProviderBig extends TamagotchiWidgetProvider {
}
