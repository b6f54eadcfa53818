// Stand-in for vystorm_core's main-menu categories: each groups entries under one heading.
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

public enum MenuCategory {
    ECONOMY;

    /** The group name main-menu entries are filed under. */
    public String group() { return name().toLowerCase(Locale.ROOT); }
}
