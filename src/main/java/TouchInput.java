/**
 * Queue of touch events. The UI thread adds presses, releases and drags; the game thread polls
 * them one at a time into action (0 pressed, 1 released, 2 dragged), pointerX and pointerY.
 */
public final class TouchInput {
    static final int SIZE = 32;
    final int[] events = new int[SIZE * 3];
    int head;
    int count;
    public boolean queued;
    public int action = -1;
    public int pointerX = -1;
    public int pointerY = -1;

    public void press(int x, int y) {
        add(0, x, y);
    }

    public void release(int x, int y) {
        add(1, x, y);
    }

    public void drag(int x, int y) {
        add(2, x, y);
    }

    private synchronized void add(int kind, int x, int y) {
        // A full queue drops the oldest event.
        if (count == SIZE) {
            head = (head + 1) % SIZE;
            count--;
        }
        int i = (head + count) % SIZE * 3;
        events[i] = kind;
        events[i + 1] = x;
        events[i + 2] = y;
        count++;
        queued = true;
    }

    public synchronized void poll() {
        if (count == 0) {
            action = -1;
            return;
        }
        action = events[head * 3];
        pointerX = events[head * 3 + 1];
        pointerY = events[head * 3 + 2];
        head = (head + 1) % SIZE;
        count--;
        queued = count > 0;
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
        queued = false;
        action = -1;
    }
}
