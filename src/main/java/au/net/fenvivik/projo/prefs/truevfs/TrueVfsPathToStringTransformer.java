/*
 * Replaces the builder's standard path transformer with a TrueVFS-aware one in the DATATYPE phase.
 * When writing, a TPath is stored as its toString form and any other path gets null. When reading,
 * network paths go to the default file system and all other strings become TPath values.
 */
package au.net.fenvivik.projo.prefs.truevfs;

import au.net.fenvivik.projo.prefs.PreferencesException;
import au.net.fenvivik.projo.prefs.ProjoStoreBuilder;
import au.net.fenvivik.projo.prefs.StandardTransformPhase;
import au.net.fenvivik.projo.prefs.transform.PathToStringTransformer;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.java.truevfs.access.TPath;

public class TrueVfsPathToStringTransformer extends PathToStringTransformer
{
    public static void configureBuilder(ProjoStoreBuilder builder)
    {
        builder.replaceTransformer(PathToStringTransformer.class, new TrueVfsPathToStringTransformer(), StandardTransformPhase.DATATYPE);
    }
    
    private boolean isWindowsNetworkPath(String s)
    {
        // Two leading backslashes mark a Windows UNC network path, for example one naming a server
        // and a share.
        return s.startsWith("\\\\");
    }
    
    @Override
    protected String pathToStringForSpecialFileSystem(Path path) throws PreferencesException
    {
        if (path instanceof TPath)
            return path.toString();
            
        return null;
    }
    
    @Override
    protected Path stringToPathForSpecialFileSystem(String s) throws PreferencesException
    {
        //Try to handle non-TrueVFS/Windows network paths with normal means
        if (isWindowsNetworkPath(s))
            return Paths.get(s);

        // Every other string becomes a TPath, local ones included.
        return new TPath(s);
    }
}
