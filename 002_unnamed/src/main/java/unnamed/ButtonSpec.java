/*
 * Holds one parsed button: its label, link, nested dialog and zone.
 */
package unnamed;

public final class ButtonSpec
{
	public String label;
	public String url;
	public ConfirmDialog action;
	public String zone;
}
