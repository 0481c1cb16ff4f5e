/*
 * Subclasses FileProvider without adding anything, giving the provider its own class name.
 */
package in.gentle.rummy;

import androidx.core.content.FileProvider;

public class Provider extends FileProvider
{
    public Provider()
    {
        super();
    }
}
