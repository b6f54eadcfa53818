// Stand-in for vystorm_core's panel declaration: its title, who may open it, how it renders,
// its main-menu entry, and what a client without panels gets instead.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class PanelSpec {
    final String title;
    final Predicate<Player> access;
    final Function<PanelContext, Panel> render;
    final MenuCategory category;
    final Material menuIcon;
    final String menuDescription;
    final boolean dialogFallback;
    final Consumer<Player> fallback;

    private PanelSpec(Builder b) {
        title = b.title;
        access = b.access;
        render = b.render;
        category = b.category;
        menuIcon = b.menuIcon;
        menuDescription = b.menuDescription;
        dialogFallback = b.dialogFallback;
        fallback = b.fallback;
    }

    /** The title is usually a lang ref; the main menu shows it. */
    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private Predicate<Player> access = p -> true;
        private Function<PanelContext, Panel> render;
        private MenuCategory category;
        private Material menuIcon;
        private String menuDescription;
        private boolean dialogFallback;
        private Consumer<Player> fallback;

        private Builder(String title) { this.title = title; }

        public Builder access(Predicate<Player> access) {
            this.access = access;
            return this;
        }

        public Builder render(Function<PanelContext, Panel> render) {
            this.render = render;
            return this;
        }

        /** Lists the panel in the core's main menu. */
        public Builder menu(MenuCategory category, Material icon, String description) {
            this.category = category;
            menuIcon = icon;
            menuDescription = description;
            return this;
        }

        /** Without panels and without a fallback, show the widgets as a dialog. */
        public Builder dialogFallback(boolean allowed) {
            dialogFallback = allowed;
            return this;
        }

        /** What a client without panels gets instead. */
        public Builder fallback(Consumer<Player> fallback) {
            this.fallback = fallback;
            return this;
        }

        public PanelSpec build() {
            if (render == null) throw new IllegalStateException("A panel needs a render");
            return new PanelSpec(this);
        }
    }
}
