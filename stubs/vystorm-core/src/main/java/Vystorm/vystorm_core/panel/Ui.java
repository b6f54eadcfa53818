// Stand-in for vystorm_core's panel widgets: the tree a panel's render builds (boxes, texts,
// buttons, lists, selects, toggles, tabs). The stand-in draws it as text lines and numbers the
// widgets a player can use; `act NAME WIDGET [VALUE]` uses one.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;

public final class Ui {
    private Ui() {}

    public enum TextStyle { NORMAL, MUTED }

    public record Icon(Material material) {}

    @FunctionalInterface
    public interface Click {
        Result click(PanelAction action);
    }

    @FunctionalInterface
    public interface Change<T> {
        Result change(PanelAction action, T value);
    }

    public static Icon item(Material material) { return new Icon(material); }

    public static Box col() { return new Box(false); }

    public static Box row() { return new Box(true); }

    public static Section section(String title) { return new Section(title); }

    public static Text text(String text) { return new Text(text); }

    public static Text text(Component text) { return new Text(PlainTextComponentSerializer.plainText().serialize(text)); }

    public static Heading heading(String text) { return new Heading(text); }

    public static Badge badge(String text) { return new Badge(text); }

    public static Kv kv() { return new Kv(); }

    public static Button button(String id) { return new Button().id(id); }

    public static ListView list(String id) { return new ListView().id(id); }

    public static ListItem listItem(String key, String name) { return new ListItem(key, name); }

    public static Toggle toggle(String id, String label) { return new Toggle(label).id(id); }

    public static Select select(String id, String label) { return new Select(label).id(id); }

    public static Tabs tabs(String id) { return new Tabs().id(id); }

    /** Every widget: an optional id (how `act` finds it) and a share of its row's width. */
    public abstract static class Widget<W extends Widget<W>> {
        String id;
        int grow;

        @SuppressWarnings("unchecked")
        public W id(String id) {
            this.id = id;
            return (W) this;
        }

        @SuppressWarnings("unchecked")
        public W grow(int grow) {
            this.grow = grow;
            return (W) this;
        }

        abstract void render(Render out, int depth);

        /** Uses the widget with the typed value; only the interactive widgets override it. */
        Result act(PanelAction action, String value) { return Result.error("Nothing to use there."); }

        /** The label a player may type instead of the number or id. */
        String label() { return null; }
    }

    public static class Box extends Widget<Box> {
        final boolean row;
        final List<Widget<?>> children = new ArrayList<>();
        int gap;
        int scrollY;
        boolean wrap;

        Box(boolean row) { this.row = row; }

        public Box child(Widget<?> child) {
            children.add(child);
            return this;
        }

        public Box children(Widget<?>... all) {
            children.addAll(List.of(all));
            return this;
        }

        public Box gap(int gap) {
            this.gap = gap;
            return this;
        }

        public Box scrollY(int height) {
            scrollY = height;
            return this;
        }

        public Box wrap() {
            wrap = true;
            return this;
        }

        @Override
        void render(Render out, int depth) {
            for (Widget<?> child : children) child.render(out, depth);
        }
    }

    public static final class Section extends Box {
        final String title;
        boolean list;

        Section(String title) {
            super(false);
            this.title = title;
        }

        /** Lays the children out as a list (the panel-list-layout capability). */
        public Section list() {
            list = true;
            return this;
        }

        @Override
        void render(Render out, int depth) {
            out.line(depth, title + ":");
            for (Widget<?> child : children) child.render(out, depth + 1);
        }
    }

    public static final class Text extends Widget<Text> {
        final String text;
        TextStyle style = TextStyle.NORMAL;

        Text(String text) { this.text = text; }

        public Text style(TextStyle style) {
            this.style = style;
            return this;
        }

        @Override
        void render(Render out, int depth) {
            for (String line : text.split("\n")) out.line(depth, style == TextStyle.MUTED ? "(" + line + ")" : line);
        }
    }

    public static final class Heading extends Widget<Heading> {
        final String text;
        int level = 1;

        Heading(String text) { this.text = text; }

        public Heading level(int level) {
            this.level = level;
            return this;
        }

        @Override
        void render(Render out, int depth) { out.line(depth, level <= 1 ? "## " + text : "# " + text); }
    }

    public static final class Badge extends Widget<Badge> {
        final String text;

        Badge(String text) { this.text = text; }

        @Override
        void render(Render out, int depth) { out.line(depth, "[" + text + "]"); }
    }

    public static final class Kv extends Widget<Kv> {
        final List<String> rows = new ArrayList<>();

        public Kv row(String label, Object value) {
            rows.add(label + ": " + value);
            return this;
        }

        @Override
        void render(Render out, int depth) { for (String row : rows) out.line(depth, row); }
    }

    public static final class Button extends Widget<Button> {
        String text = "";
        Icon icon;
        String look = "";
        boolean disabled;
        String tooltip;
        String confirmTitle;
        String confirmText;
        Click onClick;

        public Button label(String label) {
            text = label;
            return this;
        }

        public Button icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Button primary() { return look("primary"); }

        public Button ghost() { return look("ghost"); }

        public Button danger() { return look("danger"); }

        private Button look(String look) {
            this.look = look;
            return this;
        }

        public Button disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Button tooltip(String tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** Asks the player first; the click runs only on confirming. */
        public Button confirm(String title, String text) {
            confirmTitle = title;
            confirmText = text;
            return this;
        }

        public Button onClick(Click click) {
            onClick = click;
            return this;
        }

        @Override
        String label() { return text; }

        String shown(Render out) {
            return "[" + out.target(this) + "] " + text + (id == null ? "" : " {" + id + "}")
                    + (look.isEmpty() || look.equals("ghost") ? "" : " (" + look + ")")
                    + (disabled ? " (disabled)" : "") + (confirmTitle != null ? " (asks first)" : "")
                    + (tooltip == null ? "" : " — " + tooltip);
        }

        @Override
        void render(Render out, int depth) { out.line(depth, shown(out)); }

        @Override
        Result act(PanelAction action, String value) {
            if (disabled) return Result.error(text + " can't be used now.");
            return onClick == null ? Result.ok() : onClick.click(action);
        }
    }

    public static final class ListItem {
        final String key;
        final String name;
        Icon icon;
        String subtitle;
        String right;

        ListItem(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public ListItem icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public ListItem subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public ListItem right(String right) {
            this.right = right;
            return this;
        }
    }

    public static final class ListView extends Widget<ListView> {
        String empty = "";
        String selected;
        final List<ListItem> items = new ArrayList<>();
        Change<String> onSelect;

        public ListView empty(String text) {
            empty = text;
            return this;
        }

        public ListView selected(String key) {
            selected = key;
            return this;
        }

        public <T> ListView items(List<T> data, Function<T, ListItem> item) {
            for (T entry : data) items.add(item.apply(entry));
            return this;
        }

        public ListView onSelect(Change<String> select) {
            onSelect = select;
            return this;
        }

        @Override
        void render(Render out, int depth) {
            out.line(depth, "[" + out.target(this) + "] list {" + id + "}" + (items.isEmpty() ? ": " + empty : ":"));
            for (int i = 0; i < items.size(); i++) {
                ListItem it = items.get(i);
                out.line(depth + 1, (it.key.equals(selected) ? "> " : "  ") + (i + 1) + ". " + it.name
                        + (it.subtitle == null ? "" : " — " + it.subtitle) + (it.right == null ? "" : "  " + it.right));
            }
        }

        @Override
        Result act(PanelAction action, String value) {
            for (int i = 0; i < items.size(); i++) {
                ListItem it = items.get(i);
                if (it.key.equals(value) || it.name.equalsIgnoreCase(value) || value.equals(Integer.toString(i + 1)))
                    return onSelect == null ? Result.ok() : onSelect.change(action, it.key);
            }
            return Result.error("No entry " + value + " in the list.");
        }
    }

    public static final class Toggle extends Widget<Toggle> {
        final String text;
        boolean value;
        Change<Boolean> onChange;

        Toggle(String text) { this.text = text; }

        public Toggle value(boolean value) {
            this.value = value;
            return this;
        }

        public Toggle onChange(Change<Boolean> change) {
            onChange = change;
            return this;
        }

        @Override
        String label() { return text; }

        @Override
        void render(Render out, int depth) {
            out.line(depth, "[" + out.target(this) + "] [" + (value ? "x" : " ") + "] " + text + " {" + id + "}");
        }

        /** on or off; no value flips it. */
        @Override
        Result act(PanelAction action, String typed) {
            String v = typed.toLowerCase(Locale.ROOT);
            boolean next = v.isEmpty() ? !value : v.equals("on") || v.equals("true");
            if (!v.isEmpty() && !next && !v.equals("off") && !v.equals("false")) return Result.error("on or off?");
            return onChange == null ? Result.ok() : onChange.change(action, next);
        }
    }

    /** Shared by selects and tabs: keys with labels, one chosen. */
    private record Option(String key, String label) {}

    private static String choose(List<Option> options, String typed) {
        for (int i = 0; i < options.size(); i++) {
            Option o = options.get(i);
            if (o.key().equals(typed) || o.label().equalsIgnoreCase(typed) || typed.equals(Integer.toString(i + 1)))
                return o.key();
        }
        return null;
    }

    private static String shown(List<Option> options, String chosen) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            Option o = options.get(i);
            parts.add((o.key().equals(chosen) ? "*" : "") + (i + 1) + "." + o.label() + (o.key().equals(chosen) ? "*" : ""));
        }
        return String.join(" | ", parts);
    }

    public static final class Select extends Widget<Select> {
        final String text;
        String value;
        final List<Option> options = new ArrayList<>();
        Change<String> onChange;

        Select(String text) { this.text = text; }

        public Select value(String value) {
            this.value = value;
            return this;
        }

        public Select option(String key, String label) {
            options.add(new Option(key, label));
            return this;
        }

        public Select onChange(Change<String> change) {
            onChange = change;
            return this;
        }

        @Override
        String label() { return text; }

        @Override
        void render(Render out, int depth) {
            out.line(depth, "[" + out.target(this) + "] " + text + " {" + id + "}: " + shown(options, value));
        }

        @Override
        Result act(PanelAction action, String typed) {
            String key = choose(options, typed);
            if (key == null) return Result.error("No option " + typed + ".");
            return onChange == null ? Result.ok() : onChange.change(action, key);
        }
    }

    public static final class Tabs extends Widget<Tabs> {
        String selected;
        final List<Option> tabs = new ArrayList<>();
        final List<Widget<?>> contents = new ArrayList<>();
        Change<String> onTab;

        public Tabs select(String key) {
            selected = key;
            return this;
        }

        public Tabs tab(String key, String label, Widget<?> content) {
            tabs.add(new Option(key, label));
            contents.add(content);
            return this;
        }

        /** A tab whose content is only built when it is chosen (by its onTab). */
        public Tabs lazyTab(String key, String label) { return tab(key, label, null); }

        public Tabs onTab(Change<String> change) {
            onTab = change;
            return this;
        }

        @Override
        void render(Render out, int depth) {
            out.line(depth, "[" + out.target(this) + "] tabs {" + id + "}: " + shown(tabs, selected));
            for (int i = 0; i < tabs.size(); i++)
                if (tabs.get(i).key().equals(selected) && contents.get(i) != null) contents.get(i).render(out, depth + 1);
        }

        @Override
        Result act(PanelAction action, String typed) {
            String key = choose(tabs, typed);
            if (key == null) return Result.error("No tab " + typed + ".");
            return onTab == null ? Result.ok() : onTab.change(action, key);
        }
    }
}
