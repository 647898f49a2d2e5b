/** A form's data cannot be had. */
public class FormException extends Exception {
    public FormException(String message) {
        super(message);
    }
}
