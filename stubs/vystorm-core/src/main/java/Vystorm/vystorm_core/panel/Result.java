// Stand-in for vystorm_core's panel result: whether a widget's action worked, and what to tell
// the player when it did not.
package Vystorm.vystorm_core.panel;

public record Result(boolean success, String message) {
    private static final Result OK = new Result(true, "");

    public static Result ok() { return OK; }

    public static Result error(String message) { return new Result(false, message); }
}
