/*
 * Callback contract that receives the int id of a clicked menu item.
 */
package dc.gpstracker.interfaces;

public interface DrawerClickListener
{

	public void onMenuItemClick(int id);

}
