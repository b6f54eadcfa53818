// Stand-in for vystorm_core's answer to opening a panel: what the player was shown.
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult {
    /** The panel. */
    PANEL,
    /** The panel's widgets as a dialog, for a client without panels and no fallback. */
    DIALOG,
    /** The spec's own fallback (the plug-in's chest menus). */
    FALLBACK,
    /** Nothing: no such panel, or the player may not open it. */
    NONE
}
