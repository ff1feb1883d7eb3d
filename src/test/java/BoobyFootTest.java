/*
 * Tests that start one booby_foot sketch in a real window and check how it places markers, pans,
 * edits text boxes, steps through photos and writes a CSV file. Every test shares that sketch, so
 * each one sets up the state it needs, such as a fresh photo folder through choose, rather than
 * relying on the order tests run in. Mouse and key events go through postEvent, and frames waits
 * until the animation thread has handled them before anything is checked. The folder and output
 * callbacks are called directly from the test thread.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/* Drives the real sketch in its window: mouse and key events go through Processing's own event
queue, and the dialogs' callbacks are called the way the dialogs call them.
 */
public class BoobyFootTest {

    /**
     * Created before start runs and deleted after the last test; it holds every photo folder and
     * the CSV output.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * runSketch gives the sketch its own animation thread, so the tests read fields that thread
     * writes and rely on frames to wait for it.
     */
    static booby_foot sketch;

    @BeforeClass
    public static void start() throws Exception {
        sketch = new booby_foot();
        PApplet.runSketch(new String[]{"booby_foot"}, sketch);
        // Waits two frames so that setup has built the buttons and sized the window before any
        // test reads them.
        frames(2);
    }

    // Waits until the animation thread has run the given number of frames, and so handled the
    // queued events.
    static void frames(int n) throws InterruptedException {
        // The target is counted from the current frame, so earlier frames don't count. The
        // 20-second deadline makes a stalled sketch fail the test instead of hanging it.
        int target = sketch.frameCount + n;
        long deadline = System.currentTimeMillis() + 20000;
        while (sketch.frameCount < target) {
            assertTrue("the sketch stopped drawing", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    static void post(Event event) throws InterruptedException {
        // The queued event is only handled on the animation thread, which is why two frames are
        // waited before the caller checks anything.
        sketch.postEvent(event);
        frames(2);
    }

    static void mouse(int action, int x, int y) throws InterruptedException {
        post(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
    }

    // A real press comes after the mouse has moved to the spot.
    static void press(int x, int y) throws InterruptedException {
        mouse(MouseEvent.MOVE, x, y);
        mouse(MouseEvent.PRESS, x, y);
        mouse(MouseEvent.RELEASE, x, y);
    }

    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            // Each character is sent as both key and keyCode in a lone PRESS with no RELEASE, so
            // "\b" acts as backspace.
            post(new KeyEvent(null, 0, KeyEvent.PRESS, 0, c, c));
        }
    }

    // A folder of 1400x1000 photos with the given names, chosen as the folder dialog does with no
    // User typed yet.
    static void choose(String... names) throws Exception {
        sketch.boxes = new booby_foot.TextBox[0];
        // A new folder on each call, so photos from earlier calls never mix in.
        File folder = tmp.newFolder();
        for (String name : names) {
            ImageIO.write(new BufferedImage(1400, 1000, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
        }
        sketch.folderSelected(folder);
        frames(2);
    }

    static String foot(String row) {
        // The limit of -1 keeps trailing empty fields. Index 2 is the Foot column, as the header
        // check in saveDataWritesHeaderKeptRowsAndCurrentRow shows.
        return row.split(",", -1)[2];
    }

    @Test
    public void startShowsWindowWithSidePaneAndButtons() throws Exception {
        assertEquals(1900, sketch.width);
        assertEquals(950, sketch.height);
        assertEquals(910, sketch.nextButton.pos.y, 0);
        assertEquals("Photo Folder", sketch.inputButton.label);
        assertEquals("Save Data", sketch.outputButton.label);
        assertEquals("Next Image", sketch.nextButton.label);
        frames(2);
        // The pixel at 2,700 lies in the side pane, which is filled with grey 200 once a frame has
        // been drawn.
        assertEquals(sketch.color(200), sketch.get(2, 700));
    }

    @Test
    public void photoFolderPlacesMarkersBySideLetter() throws Exception {
        choose("bird_L.png");
        assertEquals(1400, sketch.currentImage.width);
        assertEquals(15, sketch.nodes.length);
        assertEquals("lHeel", sketch.nodes[0].label);
        assertEquals(699, sketch.nodes[0].pos.x, 0);
        assertEquals(619, sketch.nodes[0].pos.y, 0);
        assertEquals(19, sketch.boxes.length);
        assertEquals("User", sketch.boxes[0].label);
        assertEquals("A3Y", sketch.boxes[18].label);
        // The photo is drawn shifted by 250,-25, so a photo point x,y appears on screen at x+250,
        // y-25.
        assertEquals(250, sketch.shift.x, 0);
        assertEquals(-25, sketch.shift.y, 0);
        assertEquals("L", foot(sketch.getDataString()));

        choose("bird_R.png");
        assertEquals("rHeel", sketch.nodes[0].label);
        assertEquals(486, sketch.nodes[0].pos.x, 0);
        assertEquals(676, sketch.nodes[0].pos.y, 0);

        // Neither letter, after an R photo: the side is "?" too, not the previous photo's.
        choose("bird.png");
        assertEquals("?", foot(sketch.getDataString()));

        choose("bird_LR.png");
        assertEquals("?", foot(sketch.getDataString()));
        for (booby_foot.Node node : sketch.nodes) {
            assertTrue(node.label.startsWith("?"));
            assertEquals(700, node.pos.x, 0);
            assertEquals(500, node.pos.y, 0);
        }

        booby_foot.Node[] nodes = sketch.nodes;
        // A null folder, as from a cancelled dialog, leaves the same markers array in place.
        sketch.folderSelected(null);
        assertSame(nodes, sketch.nodes);
    }

    @Test
    public void dragMovesMarkerInsidePhotoOrPansView() throws Exception {
        choose("bird_L.png");
        booby_foot.Node heel = sketch.nodes[0];
        // lHeel is at 699,619 in the photo, shown at 949,594.
        press(960, 600);
        assertSame(heel, sketch.activeNode);
        mouse(MouseEvent.DRAG, 1000, 650);
        // Dragging to screen 1000,650 minus the 250,-25 shift puts the marker at photo 750,675.
        assertEquals(750, heel.pos.x, 0);
        assertEquals(675, heel.pos.y, 0);
        mouse(MouseEvent.DRAG, 1900, -100);
        // Screen 1900,-100 maps to photo 1650,-75, which is clamped to the photo's 1400,0 edge.
        assertEquals(1400, heel.pos.x, 0);
        assertEquals(0, heel.pos.y, 0);

        press(1800, 100);
        assertNull(sketch.activeNode);
        mouse(MouseEvent.DRAG, 1760, 120);
        // With no marker picked, the drag of -40,+20 pans the view from 250,-25 to 210,-5 and
        // leaves the marker where it was.
        assertEquals(210, sketch.shift.x, 0);
        assertEquals(-5, sketch.shift.y, 0);
        assertEquals(1400, heel.pos.x, 0);
    }

    @Test
    public void typingFollowsBoxKind() throws Exception {
        choose("bird_L.png");
        press(50, 160);
        assertSame(sketch.boxes[0], sketch.activeBox);
        type("a7 B");
        // The space is dropped and the letters and digits are kept.
        assertEquals("a7B", sketch.boxes[0].contents);

        press(40, 210);
        assertSame(sketch.boxes[1], sketch.activeBox);
        type("1x2");
        // This box keeps only digits, so "1x2" becomes "12". The third backspace below hits an
        // empty box and leaves it "".
        assertEquals("12", sketch.boxes[1].contents);
        type("\b\b\b");
        assertEquals("", sketch.boxes[1].contents);

        // A marker over a box is picked instead of the box.
        sketch.nodes[3].pos.set(40 - sketch.shift.x, 260 - sketch.shift.y);
        press(40, 260);
        assertSame(sketch.nodes[3], sketch.activeNode);
        assertNull(sketch.activeBox);
    }

    @Test
    public void nextImageKeepsRowAndUser() throws Exception {
        sketch.files = null;
        sketch.data.clear();
        // With no files loaded, Next Image records no row.
        press(60, 925);
        assertTrue(sketch.data.isEmpty());

        choose("a_L.png", "b_R.png");
        press(50, 160);
        type("ann");
        press(40, 210);
        type("5");
        press(60, 925);
        assertEquals(1, sketch.data.size());
        String row = sketch.data.get(0);
        assertTrue(row.startsWith(sketch.files[0].getName() + ","));
        // User and the second box's value end the row, followed by empty fields for the untouched
        // boxes.
        assertTrue(row.endsWith(",ann,5,,,,,,,,,,,,,,,,,,"));
        assertEquals(1, sketch.currentImageIndex);
        // The side is taken from the name because files may not come back in the order they were
        // created.
        String side = sketch.files[1].getName().contains("L") ? "L" : "R";
        assertEquals(side.toLowerCase() + "Heel", sketch.nodes[0].label);
        assertEquals("ann", sketch.boxes[0].contents);
        assertEquals("", sketch.boxes[1].contents);

        // On the last photo, Next Image adds no row and keeps the index at 1.
        press(60, 925);
        assertEquals(1, sketch.data.size());
        assertEquals(1, sketch.currentImageIndex);
    }

    @Test
    public void saveDataWritesHeaderKeptRowsAndCurrentRow() throws Exception {
        sketch.data.clear();
        choose("a_L.png", "b_R.png");
        // Records the first photo's row and moves to the second, so the file should hold the
        // header, that row and the current row.
        press(60, 925);
        press(50, 160);
        type("ann");
        press(40, 260);
        type("42");
        booby_foot.Node heel = sketch.nodes[0];
        // After the move the shift is back to 250,-25, so dragging to 1000,400 puts the heel at
        // photo 750,425.
        press((int) (heel.pos.x + sketch.shift.x), (int) (heel.pos.y + sketch.shift.y));
        mouse(MouseEvent.DRAG, 1000, 400);

        File out = new File(tmp.getRoot(), "out.csv");
        sketch.outputSelected(out);
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(3, lines.size());
        List<String> header = Arrays.asList(lines.get(0).split(",", -1));
        assertEquals(Arrays.asList("File", "Datetime", "Foot", heel.label + "X", heel.label + "Y"), header.subList(0, 5));
        // Three fixed columns, then 30 marker columns (15 markers with X and Y), so the 19 box
        // columns start at index 33 with User and end at A3Y.
        assertEquals("User", header.get(3 + 30));
        assertEquals("A3Y", header.get(3 + 30 + 18));
        assertEquals(sketch.data.get(0), lines.get(1));
        for (String line : lines) {
            // Every row must have as many fields as the header, empty ones included.
            assertEquals(header.size(), line.split(",", -1).length);
        }
        String[] row = lines.get(2).split(",", -1);
        assertEquals(sketch.files[1].getName(), row[0]);
        assertTrue(row[1].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("750.0", row[3]);
        assertEquals("425.0", row[4]);
        assertEquals("ann", row[header.indexOf("User")]);
        assertEquals("42", row[header.indexOf("D1X")]);
    }
}
