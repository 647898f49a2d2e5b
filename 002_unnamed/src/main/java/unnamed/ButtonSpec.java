package unnamed;

public final class ButtonSpec
{
	public String label;
	public String hint;
	public ConfirmDialog action;
	public String zone;
}
