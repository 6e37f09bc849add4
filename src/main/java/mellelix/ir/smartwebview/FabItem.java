/*
 * Holds the four strings of one floating menu button, fixed at construction. FabItemLoader fills
 * them from JSON, and a missing key arrives as an empty string, never null.
 */
package mellelix.ir.smartwebview;

/** One button of the floating action menu: its title, icon type, action and the action's value. */
public class FabItem {

    private final String title, iconType, action, value;

    public FabItem(String title, String iconType, String action, String value) {
        this.title = title;
        this.iconType = iconType;
        this.action = action;
        this.value = value;
    }

    public String getTitle() { return title; }

    public String getIconType() { return iconType; }

    public String getAction() { return action; }

    public String getValue() { return value; }
}
