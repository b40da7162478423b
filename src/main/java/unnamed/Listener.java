/*
 * Callbacks to show a caption or error and to supply a contact.
 */
package unnamed;

interface Listener {
  public void showText(String caption);

  public void showError(String error);

  public ContactItem getContact();
}
