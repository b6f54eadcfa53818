// Stand-in for vystorm_core's setting policies: when a changed setting takes effect.
package Vystorm.vystorm_core._uiMethods.settings;

public final class SettingPolicy {
    private SettingPolicy() {}

    public enum Activation { RELOAD, RESTART }
}
