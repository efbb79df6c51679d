package calvalia.widgets.droidpetwidget;

/**
 * The huge widget: the same provider with its own layout.
 */
public class TamagotchiWidgetProviderHuge extends TamagotchiWidgetProvider {
}
