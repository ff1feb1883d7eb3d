/*
 * A Processing sketch for placing fifteen labelled landmark points on a series of foot photos,
 * typing values into a side pane, and saving one comma-separated row per image. Choosing a folder
 * loads its first file, and reset places the nodes by the foot side found in the file name; Next
 * Image stores the current row in data and loads the next file; Save Data writes a header, the
 * stored rows and the current row. Input handlers set updateNextFrame, and draw repaints through
 * update only when it is set. Image positions are offset by the shared shift vector, so node hits
 * and drags subtract shift, while the pane, buttons and boxes use raw screen coordinates.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class booby_foot extends PApplet {

    /**
     * Null until a non-empty folder is chosen; next and getDataString return early while it is
     * null.
     */
    File[] files;
    /**
     * Empty until reset; array order fixes the order of node columns in both the header and each
     * row.
     */
    Node[] nodes;
    /**
     * Index 0 is the User box, whose contents reset carries over; the rest are X/Y pairs.
     */
    TextBox[] boxes;
    PImage currentImage;
    int currentImageIndex;

    /**
     * mousePressed clears one of these whenever it sets the other, so at most one node or box
     * takes input at a time.
     */
    Node activeNode;
    TextBox activeBox;
    Button inputButton;
    Button outputButton;
    Button nextButton;

    int sidePaneWidth = 155;

    /**
     * "L", "R" or "?" once an image is loaded, written to the Foot column; empty before that.
     */
    String footSide;

    /**
     * Screen offset of the image origin; reset centres the image and dragging empty space pans it.
     */
    PVector shift;

    // Set whenever the screen needs to be redrawn, to avoid redrawing every frame
    boolean updateNextFrame = false;

    /**
     * Rows for images already left with Next; folderSelected leaves it as is, so rows from an
     * earlier folder stay.
     */
    ArrayList<String> data = new ArrayList<String>();

    public void setup() {

        inputButton = new Button(new PVector(10, 10), "Photo Folder");
        outputButton = new Button(new PVector(10, 50), "Save Data");
        // settings runs before setup, so height is already 950 here and this button sits at y 910.
        nextButton = new Button(new PVector(10, height - 40), "Next Image");

        boxes = new TextBox[0];
        nodes = new Node[0];

        shift = new PVector(0, 0);
        // Forces the first frame to paint, since draw skips update while this is false.
        updateNextFrame = true;
        footSide = "";
    }

    public void update() {

        background(100);
        pushMatrix();
        translate(shift.x, shift.y);

        if (currentImage != null) {
            image(currentImage, 0, 0);
        }

        for (Node node : nodes) {
            node.display();
        }

        // The matrix is popped before the pane is drawn, so the pane stays fixed and covers any
        // image part under its 155 px.
        popMatrix();

        fill(200);
        stroke(200);
        rect(0, 0, sidePaneWidth, height);

        for (TextBox box : boxes) {
            box.display();
        }

        inputButton.display();
        outputButton.display();
        nextButton.display();

    }

    /* Places the nodes for the current image according to the foot side in its file name
    and rebuilds the side pane's text boxes, keeping the user name.
     */
    public void reset() {
        char prefix = '?';
        // Only uppercase letters are tested; for "bird_L3.jpg" prefix is 'l' and the first node
        // label becomes "lHeel" through char-plus-String concatenation.
        footSide = "?";

        String fileName = files[currentImageIndex].getName();
        if (fileName.indexOf('L') >= 0) {
            prefix = 'l';
            footSide = "L";
        }
        if (fileName.indexOf('R') >= 0) {
            prefix = 'r';
            footSide = "R";
        }
        // A name holding both letters overrides either single match, so the side is "?" and every
        // node starts at the image centre, as for a name with neither letter.
        if (fileName.indexOf('L') >= 0 && fileName.indexOf('R') >= 0) {
            prefix = '?';
            footSide = "?";
        }

        // Fifteen nodes; the x, y, colors and nodeLabels arrays below are matched by index.
        nodes = new Node[15];
        int[] x;
        int[] y;
        if (prefix == 'l') {
            x = new int[]{699, 616, 1057, 1262, 1040, 1133, 700, 622, 1057, 1258, 1040, 1135, 697, 1143, 1114};
            y = new int[]{619, 282, 279, 571, 826, 824, 651, 313, 304, 604, 855, 856, 281, 280, 904};
        } else if (prefix == 'r') {
            x = new int[]{486, 551, 1066, 1312, 1181, 1273, 485, 552, 1063, 1314, 1183, 1271, 439, 1154, 1091};
            y = new int[]{676, 885, 913, 527, 238, 236, 652, 910, 940, 562, 264, 260, 889, 913, 239};
        } else {
            // Needs currentImage to be loaded, as the centre is taken from its size.
            x = new int[nodes.length];
            y = new int[nodes.length];
            // Set node locations to be centered.
            for (int i = 0; i < x.length; i++) {
                x[i] = currentImage.width / 2;
                y[i] = currentImage.height / 2;
            }
        }

        String[] nodeLabels = new String[]{"Heel",
                "D1",
                "D2",
                "D3",
                "D4a",
                "D4b",
                "CalHeel",
                "CalD1",
                "CalD2",
                "CalD3",
                "CalD4a",
                "CalD4b",
                "CalA1",
                "CalA2",
                "CalA3"
        };

        int green = color(0, 255, 0);
        int yellow = color(255, 255, 0);

        // The six entries matching Heel to D4b are green; the nine Cal entries are yellow.
        int[] colors = new int[]{green, green, green, green, green, green, yellow, yellow, yellow, yellow, yellow, yellow, yellow, yellow, yellow};

        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node(new PVector(x[i], y[i]), colors[i], prefix + nodeLabels[i]);
        }

        activeNode = null;

        String user = "";

        // On the first call boxes is the empty array from setup, so user stays empty.
        if (boxes != null && boxes.length > 0 && boxes[0] != null) {
            user = boxes[0].contents;
        }

        // One User box plus an X and a Y box for each of the nine labels gives 19.
        boxes = new TextBox[19];
        boxes[0] = new TextBox(new PVector(10, 150), sidePaneWidth - 20, "User");
        boxes[0].numeric = false;
        boxes[0].contents = user;

        String[] boxLabels = new String[]{"Heel",
                "D1",
                "D2",
                "D3",
                "D4a",
                "D4b",
                "A1",
                "A2",
                "A3"
        };

        int i = 1;
        for (String label : boxLabels) {
            // Integer division keeps pairs on one row: i=1 gives 200, i=3 gives 250, i=17 gives
            // 600.
            int boxY = 200 + (i / 2) * 50;
            boxes[i] = new TextBox(new PVector(5, boxY), 70, label + "X");
            // X box spans 5 to 75 and Y box 80 to 150, both inside the 155 px pane.
            boxes[i + 1] = new TextBox(new PVector(80, boxY), 70, label + "Y");
            i += 2;
        }

        if (currentImage != null) {
            // Integer centring: a 1600 px wide image on the 1900 px canvas gives shift.x 150.
            shift = new PVector(width / 2 - currentImage.width / 2, height / 2 - currentImage.height / 2);
        } else {
            shift = new PVector(0, 0);
        }

    }

    /**
     * Priority is nodes, then text boxes, then buttons; a click on none of them, or on a button,
     * clears any selection.
     */
    public void mousePressed() {
        boolean found = false;

        for (Node node : nodes) {
            // Node hits use image coordinates, and the first node in array order wins where 20 px
            // click radii overlap.
            if (node.hit(new PVector(mouseX - shift.x, mouseY - shift.y))) {
                if (activeNode != null) {
                    activeNode.active = false;
                }
                if (activeBox != null) {
                    activeBox.active = false;
                    activeBox = null;
                }
                activeNode = node;
                node.active = true;
                found = true;
                break;
            }
        }

        if (!found) {
            for (TextBox box : boxes) {
                if (box.hit(new PVector(mouseX, mouseY))) {
                    if (activeBox != null) {
                        activeBox.active = false;
                    }
                    if (activeNode != null) {
                        activeNode.active = false;
                        activeNode = null;
                    }
                    activeBox = box;
                    box.active = true;
                    found = true;
                    break;
                }

            }

        }

        if (!found) {
            PVector pos = new PVector(mouseX, mouseY);
            if (inputButton.hit(pos)) {
                // Processing later calls folderSelected by name with the choice, or null if
                // cancelled.
                selectFolder("Select a folder to process:", "folderSelected");
            } else if (outputButton.hit(pos)) {
                selectOutput("Choose where to save the data:", "outputSelected");
            } else if (nextButton.hit(pos)) {
                next();
            }
        }

        if (!found) {
            if (activeNode != null) {
                activeNode.active = false;
                activeNode = null;
            }
            if (activeBox != null) {
                activeBox.active = false;
                activeBox = null;
            }
        }
        updateNextFrame = true;
    }

    public void folderSelected(File selection) {
        // An empty folder is passed over like a cancelled dialog, as it has no files[0] to show.
        File[] listed = selection != null ? listFiles(selection) : new File[0];
        if (listed.length > 0) {
            files = listed;
            // Only the first listed entry is loaded here; the folder is expected to hold images
            // only.
            String currentImagePath = files[0].getAbsolutePath();
            currentImage = loadImage(currentImagePath);
            currentImageIndex = 0;
            reset();
            updateNextFrame = true;
        }
    }

    /**
     * Header order matches getDataString: File, Datetime, Foot, X and Y per node, then each box
     * label; every field ends with a comma.
     */
    public void outputSelected(File selection) {
        // Writes a header, the rows collected so far and the current image's row
        if (selection != null) {
            PrintWriter output = createWriter(selection.getAbsolutePath());
            String header = "";
            header += "File" + "," + "Datetime" + "," + "Foot" + ",";
            for (Node node : nodes) {
                header += node.label + "X" + "," + node.label + "Y" + ",";
            }
            for (TextBox box : boxes) {
                header += box.label + ",";
            }
            output.println(header);

            for (String row : data) {
                output.println(row);
            }

            // The current row is written but not added to data, so saving twice does not duplicate
            // it.
            output.println(getDataString());

            output.flush();
            output.close();
        }
    }

    public void next() {
        // This function contains the functionality required to require batch
        // processing and use a row of data for later analysis.

        if (files == null) return;

        // Create a row of data as a string
        String row = getDataString();

        currentImageIndex++;
        // On the last image the index is stepped back and the row is dropped; with 3 files, index
        // 2 becomes 3, fails the test and returns to 2.
        if (currentImageIndex >= files.length) {
            currentImageIndex--;
            return;
        }

        // Add the string to an array so that it can be accessed after cycling through
        // all the images.
        data.add(row);
        currentImage = loadImage(files[currentImageIndex].getAbsolutePath());
        reset();
        updateNextFrame = true;

    }

    public void keyPressed() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        if (activeBox != null) {
            if (key == BACKSPACE) {
                if (activeBox.contents.length() > 0) {
                    activeBox.contents = activeBox.contents.substring(0, activeBox.contents.length() - 1);
                }
            } else if ((activeBox.numeric && key >= '0' && key <= '9')
                    || (!activeBox.numeric && alphabet.indexOf(key) >= 0)) {
                activeBox.contents += key;
            }
        }
        updateNextFrame = true;
    }

    public void mouseDragged() {
        if (activeNode != null) {
            // The node is clamped to the image, from 0 to its width and height, in image
            // coordinates.
            activeNode.pos = new PVector(constrain(mouseX - shift.x, 0, currentImage.width), constrain(mouseY - shift.y, 0, currentImage.height));
        } else {
            // Panning adds the mouse movement since the previous frame.
            shift.x += (mouseX - pmouseX);
            shift.y += (mouseY - pmouseY);
        }
        updateNextFrame = true;
    }

    public String getDataString() {
        if (files == null) return "";
        // Logs the file name to the console each time a row is built.
        println("file:" + files[currentImageIndex].getName());
        String res = "";
        res += files[currentImageIndex].getName() + ",";
        // Stamped at call time, so stored rows carry the moment Next was pressed and the current
        // row the moment of saving.
        res += getDatetime() + ",";
        res += footSide + ",";
        for (Node node : nodes) {
            // Float positions print with a decimal part, as in "699.0".
            res += node.pos.x + "," + node.pos.y + ",";
        }
        for (TextBox box : boxes) {
            res += box.contents + ",";
        }
        return res;
    }

    public String zpad(int n) {
        // 7 gives "07" and 12 gives "12".
        if (n < 10) return "0" + n;
        return "" + n;
    }

    public String getDatetime() {
        // Yields a year-month-day hour:minute:second stamp with two-digit fields.
        return year() + "-" + zpad(month()) + "-" + zpad(day())
                + " " + zpad(hour()) + ":" + zpad(minute()) + ":" + zpad(second());
    }

    class Button {

        PVector pos;
        String label;
        int buttonWidth;
        int buttonHeight;
        boolean active;

        Button(PVector pos, String label) {
            this.pos = pos;
            this.label = label;
            buttonWidth = 100;
            buttonHeight = 30;
        }

        public void display() {
            fill(255);
            if (active) fill(255, 255, 0);
            rect(pos.x, pos.y, buttonWidth, buttonHeight);
            stroke(0);
            fill(0);
            textSize(12);
            text(label, pos.x + 5, pos.y + buttonHeight - 8);
        }

        /**
         * Strict comparisons, so a click on an edge is a miss.
         */
        public boolean hit(PVector click) {
            if (click.x > pos.x && click.x < pos.x + buttonWidth
                    && click.y > pos.y && click.y < pos.y + buttonHeight) {
                return true;
            }
            return false;
        }
    }

    class Node {
        PVector pos;
        float displayRadius;
        float clickRadius;
        int col;
        String label;
        boolean active;

        Node(PVector pos, int col, String label) {
            this.pos = pos;
            this.col = col;
            this.label = label;
            displayRadius = 5;
            clickRadius = 20;
            active = false;
        }

        public void display() {
            fill(col);
            stroke(0);
            float rad = displayRadius;
            textSize(16);
            if (active) {
                rad *= 1.2f;
                textSize(20);
            }
            // In Processing's default ellipse mode these are diameters, so the dot is 5 px across,
            // or 6 when active.
            ellipse(pos.x, pos.y, rad, rad);
            fill(col);
            // With rad 5 the label starts 9 px right of the node and 4 px below it.
            text(label, pos.x + rad * 0.8f + 5, pos.y + rad * 0.8f);
        }

        public boolean hit(PVector click) {
            // The 20 px click radius is much larger than the drawn dot, making nodes easy to grab.
            if (PVector.sub(click, pos).mag() < clickRadius) {
                return true;
            }
            return false;
        }
    }

    class TextBox {

        PVector pos;
        String label;
        String contents;
        int boxWidth;
        int boxHeight;
        boolean active;
        boolean numeric;

        TextBox(PVector pos, int boxWidth, String label) {
            this.pos = pos;
            this.label = label;
            this.contents = "";
            this.boxWidth = boxWidth;
            this.boxHeight = 25;
            // Boxes default to digits only; reset turns this off for the User box.
            numeric = true;
        }

        public void display() {
            fill(255);
            stroke(0);
            if (active) fill(255, 255, 0);
            rect(pos.x, pos.y, boxWidth, boxHeight);
            stroke(0);
            fill(0);
            textSize(12);
            text(label + ":", pos.x + 5, pos.y + boxHeight - 8);
            // Contents start 10 px after the measured label width, so they never overlap the
            // label.
            text(contents, pos.x + textWidth(label + ":") + 10, pos.y + boxHeight - 8);
        }

        public boolean hit(PVector click) {
            if (click.x > pos.x && click.x < pos.x + boxWidth
                    && click.y > pos.y && click.y < pos.y + boxHeight) {
                return true;
            }
            return false;
        }

    }

    public void settings() {
        // Fixes width and height, which placement of the Next button and centring of the image
        // rely on.
        size(1900, 950);
    }

    public void draw() {
        if (updateNextFrame) {
            update();
            // Resetting after the repaint means only a later input event triggers the next redraw.
            updateNextFrame = false; // redraw only after something changed
        }
    }

    public static void main(String[] passedArgs) {
        final String[] appletArgs = new String[]{"booby_foot"};
        if (passedArgs != null) {
            // Extra command-line arguments are appended after the sketch class name.
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
