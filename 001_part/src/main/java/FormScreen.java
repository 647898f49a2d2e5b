/**
 * A screen an action of a form works on.
 */
public interface FormScreen {
}
