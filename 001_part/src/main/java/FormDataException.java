/** A form control's value cannot be had. */
public class FormDataException extends Exception {
    public FormDataException(String message) {
        super(message);
    }
}
