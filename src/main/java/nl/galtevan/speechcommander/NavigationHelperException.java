/*
 * Checked exception that getNavigation throws when geocoding yields no coordinates.
 */
package nl.galtevan.speechcommander;

public class NavigationHelperException extends Throwable
{
  private static final long serialVersionUID = 1L;

}
