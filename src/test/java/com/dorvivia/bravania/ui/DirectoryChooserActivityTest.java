/*
 * Robolectric tests drive the directory chooser through its intent extras, list, back row, menu
 * items and create-folder dialog. They then read back the listed names, the shown path, the saved
 * preference and the activity result. Each call to open builds and sets up a new activity, so one
 * test can hold several independent instances. folder fills a scratch directory under storage for
 * the activity to start in. create acts on whichever dialog is latest, so the create dialog must
 * be open before it is called.
 */
package com.dorvivia.bravania.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvivia.bravania.AppTestBase;
import com.droidev.apkextractor.bravania.appshare.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryChooserActivityTest extends AppTestBase {

    /**
     * Each flag name becomes a boolean extra set to true, so open(d, "showHidden") asks for hidden
     * entries. setup() runs create, start and resume before the instance is returned.
     */
    private DirectoryChooserActivity open(String dir, String... flags) {
        Intent i = new Intent(app, DirectoryChooserActivity.class).putExtra("startDir", dir);
        for (String f : flags) i.putExtra(f, true);
        return Robolectric.buildActivity(DirectoryChooserActivity.class, i).setup().get();
    }

    /** storage/d holding the given entries (a trailing "/" makes a folder). */
    private File folder(String... names) throws Exception {
        File d = new File(storage, "d");
        d.mkdirs();
        for (String n : names) {
            File f = new File(d, n);
            // Making the parent first lets a nested name such as "sub/x.apk" create the folder sub
            // before the file inside it.
            f.getParentFile().mkdirs();
            // The trailing-slash check uses the raw name, so "b/" becomes folder b and every other
            // name becomes an empty file.
            if (n.endsWith("/")) f.mkdir(); else f.createNewFile();
        }
        return d;
    }

    private static List<String> names(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        // The adapter holds File objects, so only each entry's last path segment is kept, in
        // display order.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((File) adapter.getItem(i)).getName());
        return names;
    }

    private static String path(Activity a) {
        return ((TextView) a.findViewById(R.id.text_dir_path)).getText().toString();
    }

    private String saved() {
        // Null means the chooser has never stored a choice.
        return prefs().getString("preferences_path", null);
    }

    /** Types the name into the open create dialog and taps "create". */
    private static void create(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        // Idling afterwards lets the work the click posts, such as a toast or a list refresh,
        // finish before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsFoldersFirstThenFilesAndGoesUpToRoot() throws Exception {
        String d = folder("b/", "A/", ".h/", "z.txt", "C.txt", ".f").getPath();
        // Folders come before files, and within each group dot names lead and case is ignored:
        // ".h", "A", "b", then ".f", "C.txt", "z.txt".
        assertEquals(asList(".h", "A", "b", ".f", "C.txt", "z.txt"), names(open(d, "showHidden")));
        // onlyDirs drops every file, and without showHidden the ".h" folder goes too, leaving A
        // and b.
        assertEquals(asList("A", "b"), names(open(d, "onlyDirs")));
        DirectoryChooserActivity a = open(d + "/b");
        // The back row moves from d/b up to d, and the plain listing, without showHidden, leaves
        // out both dot entries.
        a.findViewById(R.id.layout_folder_back).performClick();
        assertEquals(d, path(a));
        assertEquals(asList("A", "b", "C.txt", "z.txt"), names(a));
        DirectoryChooserActivity root = open("/");
        // "/" has no parent, so the back row only toasts and the shown path stays "/".
        root.findViewById(R.id.layout_folder_back).performClick();
        assertEquals("You are on the root folder", ShadowToast.getTextOfLatestToast());
        assertEquals("/", path(root));
    }

    @Test
    public void chooseSavesWritableFolderAndRefusesUnwritable() throws Exception {
        String d = folder().getAbsolutePath();
        DirectoryChooserActivity a = open(d);
        // Choosing a writable folder saves it, finishes with RESULT_OK and returns it under
        // chosenDir.
        shadowOf(a).clickMenuItem(R.id.action_choose);
        assertEquals(d, saved());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(d, shadowOf(a).getResultIntent().getStringExtra("chosenDir"));
        DirectoryChooserActivity ro = open("/proc/sys"); // refuses writes even to root
        shadowOf(ro).clickMenuItem(R.id.action_choose);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A refused choice shows a dialog mentioning write permission, keeps the activity open and
        // leaves the earlier saved path d untouched.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("write permission"));
        assertFalse(ro.isFinishing());
        assertEquals(d, saved());
    }

    @Test
    public void createFolderSkipsEmptyNameAndNoticesExisting() throws Exception {
        File d = folder("b/");
        DirectoryChooserActivity a = open(d.getPath());
        ViewGroup content = a.findViewById(R.id.layout_content);
        // The last child of the content layout serves as the create-folder entry. An empty name is
        // dropped with no toast and no new row.
        content.getChildAt(content.getChildCount() - 1).performClick();
        create("");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(asList("b"), names(a));
        shadowOf(a).clickMenuItem(R.id.action_create_folder);
        create("b");
        // Naming the existing folder b only toasts. The later expected path d/b/New shows that
        // this attempt left the screen inside b, and that a successful create moves into the new
        // folder.
        assertEquals("Folder already exists", ShadowToast.getTextOfLatestToast());
        content.getChildAt(content.getChildCount() - 1).performClick();
        create("New");
        assertTrue(new File(d, "b/New").isDirectory());
        assertEquals(new File(d, "b/New").getAbsolutePath(), path(a));
    }

    @Test
    public void pickFileOpensFoldersAndReturnsTheTappedFile() throws Exception {
        File d = folder("sub/x.apk");
        DirectoryChooserActivity a = open(d.getPath(), "pick_file");
        ListView list = a.findViewById(R.id.list);
        // In pick_file mode, tapping the first row, the folder sub, opens it instead of returning
        // it.
        list.performItemClick(null, 0, 0);
        assertEquals(asList("x.apk"), names(a));
        list.performItemClick(null, 0, 0);
        // Tapping a file row returns its absolute path under the same chosenDir extra the folder
        // mode uses.
        assertEquals(new File(d, "sub/x.apk").getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("chosenDir"));
        assertTrue(a.isFinishing());
    }
}
