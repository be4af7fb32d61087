/*
 * Saves a Document whose Path field points into a zip archive or to a UNC share, using a store
 * with TrueVfsBuilderModule and the registry key Software\TrueVfsTest. The archive path must read
 * back as an equal TPath whose entry still holds its contents, and the UNC path as an equal Path
 * that is not a TPath. A store without the module must refuse the TPath.
 */
package au.net.fenvivik.projo.prefs.truevfs;

import static org.junit.Assert.*;

import au.net.fenvivik.projo.prefs.PreferenceNode;
import au.net.fenvivik.projo.prefs.PreferencesException;
import au.net.fenvivik.projo.prefs.ProjoStore;
import au.net.fenvivik.projo.prefs.ProjoStoreBuilder;
import au.net.fenvivik.projo.prefs.windows.WindowsRegistryNode;

import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.java.truevfs.access.TPath;
import net.java.truevfs.access.TVFS;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrueVfsBuilderModuleTest
{
    static class Document
    {
        Path file;
    }
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * A new instance per test gives each test a fresh node, store and document.
     */
    private final PreferenceNode node = new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software\\TrueVfsTest");
    private final ProjoStore store = new ProjoStoreBuilder().addModule(new TrueVfsBuilderModule()).build();
    private final Document document = new Document();
    
    @After
    public void removeNode() throws Exception
    {
        new WindowsRegistryNode(WinReg.HKEY_CURRENT_USER, "Software").removeChildNode("TrueVfsTest");
        // Unmounting writes out and releases every archive that TrueVFS still holds open, so no
        // state leaks between tests.
        TVFS.umount();
    }
    
    @Test
    public void pathInsideZipReadsBackAsTPath() throws Exception
    {
        // TPath treats archive.zip as a directory, so writing note.txt creates the archive with
        // that entry.
        document.file = new TPath(folder.getRoot()).resolve("archive.zip").resolve("note.txt");
        Files.write(document.file, "hello".getBytes());
        // The archive is committed before save, so the read below has to find the entry in the
        // written zip file.
        TVFS.umount();
        store.save(document, node);
        
        Path read = store.read(Document.class, node).file;
        assertTrue(read instanceof TPath);
        assertEquals(document.file, read);
        assertEquals("hello", new String(Files.readAllBytes(read)));
    }
    
    @Test
    public void networkPathReadsBackAsPlainPath() throws Exception
    {
        // A path on the default file system: the module must leave it to the plain string
        // conversion.
        document.file = Paths.get("\\\\server\\share");
        store.save(document, node);
        
        Path read = store.read(Document.class, node).file;
        assertFalse(read instanceof TPath);
        assertEquals(document.file, read);
    }
    
    @Test(expected = PreferencesException.class)
    public void standardTransformerRefusesTPath() throws Exception
    {
        document.file = new TPath(folder.getRoot()).resolve("archive.zip");
        // A fresh builder without the module keeps only the standard path transformer, which
        // throws PreferencesException for a path outside the default file system.
        new ProjoStoreBuilder().build().save(document, node);
    }
}
