/*
 * MenuScreen that also carries a ConfirmDialog field, null until assigned.
 */
package unnamed;

public final class Section extends MenuScreen{

   public ConfirmDialog dialog = null;

   
}
