import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A set of animations read from an .ajo file, each a list of frames from Draw's frame table.
 *
 * File format, plain text: each line that holds numbers is one animation (numbered from 0 in
 * file order); text after '#' is a comment. A line is a list of frames, four integers each:
 * "frameId durationMs dx dy", where dx, dy is the frame's top-left corner relative to the
 * point passed to draw (so -width/2, -height/2 centres the frame on it).
 */
public final class Anim {
    int[][] anims;

    Anim(byte[] data, int flags, boolean unused) {
        Vector text = Draw.lines(data);
        Vector found = new Vector();
        for (int i = 0; i < text.size(); i++) {
            int[] v = Draw.parseInts((String) text.elementAt(i));
            if (v.length >= 4)
                found.addElement(v);
        }
        anims = new int[found.size()][];
        found.copyInto(anims);
    }

    /**
     * Draws the frame of animation anim shown at time ms. Returns the frame index, or -1 when
     * anim does not exist or a non-looping animation has ended (its last frame is drawn then).
     */
    int draw(Graphics g, int anim, long time, int x, int y, int flags, boolean loop) {
        if (anim < 0 || anim >= anims.length)
            return -1;
        int[] a = anims[anim];
        int count = a.length / 4;
        long total = 0;
        for (int i = 0; i < count; i++)
            total += a[i * 4 + 1];
        if (time < 0)
            time = 0;
        if (loop && total > 0) {
            time %= total;
        } else if (time >= total) {
            time = total;
        }
        int index = 0;
        while (index < count - 1 && time >= a[index * 4 + 1]) {
            time -= a[index * 4 + 1];
            index++;
        }
        int result = !loop && time >= a[index * 4 + 1] ? -1 : index;
        Draw.drawFrame(g != null ? g : Draw.graphics, a[index * 4], x + a[index * 4 + 2], y + a[index * 4 + 3], 0);
        return result;
    }

    /**
     * The height of the first frame of animation anim, 0 when there is none.
     */
    int frameSize(int anim) {
        if (anim < 0 || anim >= anims.length)
            return 0;
        int id = anims[anim][0];
        if (id < 0 || id >= Draw.frames.length || Draw.frames[id] == null)
            return 0;
        return Draw.frames[id][4];
    }
}
