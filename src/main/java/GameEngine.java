import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The race itself: six arenas with a closed course each, the cars' driving, collisions and AI,
 * the three events (mode 0 race of three laps, 1 stunt run alone for 60 s, 2 derby for 60 s), the
 * score rows and the race view drawn with plain shapes. GameplayScreen drives it once a frame;
 * frame times come in as BaseScreen.frameMillis(), milliseconds times 256. A play frame calls, in
 * this order: setTimer (the clock), step (physics), spin (mode 1), update (camera), updateTimers,
 * clearBoard and updateBoard (places), updateMotion (AI steering), updateSwing (ram dashes,
 * spins), updateFx (boost), updateSlots (waypoints, laps, ramps: scoring) and updateEffects (the
 * award popup); the intro calls update, the start lights step, update and the board.
 */
public final class GameEngine {
    static int mode;
    /** Always the sum of slotScores. */
    static int score;
    /**
     * Points per tally row: 2 driving, 3 overtakes, 4 laps, 5 spins, 6 stunts (ramp jumps), 7 rams,
     * 8 wrecks, 9 boosts, 10 finish bonus; 0 and 1 stay 0.
     */
    static int[] slotScores = new int[11];
    static Anim numberDrawer;
    /** Garage price of the next level of a stat, indexed by its current level. */
    static byte[] upgradeCosts = {1, 1, 2, 2, 3, 3, 4, 5};
    /** The shop vehicle; its Storage.carStats row is boost, grip and toughness. */
    static int carModel, carVariant;

    static final int LAPS = 3, TRACK = 80, RAMP = 40, CAR = 18, SCREEN_X = 240, SCREEN_Y = 400;
    /** sin of 0 to 64 angle units (256 make a turn), times 1024. */
    static final short[] SIN = {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369, 392,
            415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792, 807,
            822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009,
            1013, 1016, 1019, 1021, 1023, 1024, 1024};
    /** Each arena's course: waypoints (x, y) driven in order; the start line is at the first. */
    static final short[][] COURSES = {
            {700, 200, 1100, 200, 1300, 400, 1300, 1400, 1100, 1600, 300, 1600, 100, 1400, 100, 400, 300, 200},
            {700, 200, 1300, 200, 1400, 300, 1400, 900, 1300, 1000, 800, 1000, 700, 1100, 700, 1700, 600, 1800,
                    200, 1800, 100, 1700, 100, 300, 200, 200},
            {700, 200, 1300, 300, 1400, 500, 1000, 900, 1400, 1300, 1300, 1600, 300, 1600, 100, 1400, 100, 500,
                    300, 250},
            {700, 200, 1300, 200, 1400, 300, 1400, 1600, 1300, 1700, 1000, 1700, 900, 1600, 900, 700, 800, 600,
                    600, 600, 500, 700, 500, 1600, 400, 1700, 200, 1700, 100, 1600, 100, 300, 200, 200},
            {700, 150, 1200, 300, 1400, 700, 1200, 1100, 1400, 1500, 1100, 1800, 300, 1800, 100, 1500, 300, 1100,
                    100, 700, 300, 300},
            {700, 200, 1300, 200, 1400, 350, 1300, 500, 500, 500, 400, 650, 500, 800, 1300, 800, 1400, 950, 1400,
                    1500, 1300, 1600, 200, 1600, 100, 1500, 100, 300, 200, 200}};
    /** Two ramps per course, each in the middle of the segment that starts at this waypoint. */
    static final byte[][] RAMPS = {{2, 6}, {2, 6}, {5, 7}, {2, 10}, {1, 5}, {4, 10}};
    /** Per arena: grass, grass tiles, asphalt, kerb. */
    static final int[][] COLORS = {{0x3C8C2C, 0x358026, 0x555555, 0xDDDDDD}, {0xC8A85A, 0xBD9C4F, 0x6E6255, 0xB03020},
            {0xE8EEF4, 0xD8E0EA, 0x5A6470, 0x3060C0}, {0x2E5E3A, 0x285432, 0x404048, 0xE0C020},
            {0x9A5030, 0x8E482A, 0x4A4440, 0xEEEEEE}, {0x1E2A44, 0x1A243C, 0x303038, 0xC040C0}};
    static final int[] CAR_COLORS = {0xE02020, 0x2060E0, 0x20A040, 0xE0A020, 0x9040C0, 0x20B0B0};
    /** Finish bonus by place: race, and derby (plus 10 a point of health left). */
    static final int[] PLACE_BONUS = {400, 250, 150, 80, 40, 0};
    static final int[] DERBY_BONUS = {1000, 600, 400, 200, 100, 0};

    /** Level 0 to 17, arena = level / 3, and the points multiplier 1, 1, 2, 2, 3, 3 by arena. */
    static int level, arena, tier;
    /** The course: waypoint count and positions, and each segment's length and unit vector * 1024. */
    static int points;
    static int[] wx, wy, segLen, segUx, segUy;
    /** The walls round the course. */
    static int minX, minY, maxX, maxY;
    /** cars[0] is the player. */
    static Pointer[] cars;
    static int count;
    /**
     * The camera position: camera, which update keeps on the followed car, or GameplayScreen's
     * cameraPos during the intro.
     */
    static int[] view;
    static final int[] camera = new int[2];
    static Pointer followed;
    /** The heat of a race, 0 to 2. */
    static int heat;
    static boolean running, timed, timeUp, hold;
    /** ms left in a timed round; ms until a race closes after its winner; finishers so far. */
    static int timeLeft, closing, finishers;
    /** End of round: hitKind (1 done, 2 wrecked) and its value (the place). */
    static int hit, value;
    /** Player input and state: steering -1/0/1, boost ms left, best place this heat, spin angle and speed. */
    static int steerInput, boostTime, best, spinAngle, spinSpeed;
    /** The last award shown over the player's car, and its ms left. */
    static int popup, popupTime;

    /** The menu is current: no round runs and no spin is pending. */
    static void reset() {
        running = false;
        Pointer.direction = 0;
        Pointer.state = 0;
    }

    /** Sets mode = level % 3 and builds the course of arena level / 3. */
    static void prepareLevel(int lvl) {
        level = Math.max(0, Math.min(17, lvl));
        mode = level % 3;
        arena = level / 3;
        tier = 1 + arena / 2;
        short[] c = COURSES[arena];
        points = c.length / 2;
        wx = new int[points];
        wy = new int[points];
        segLen = new int[points];
        segUx = new int[points];
        segUy = new int[points];
        minX = minY = 10000;
        maxX = maxY = 0;
        for (int i = 0; i < points; i++) {
            wx[i] = c[i * 2];
            wy[i] = c[i * 2 + 1];
            minX = Math.min(minX, wx[i] - 300);
            minY = Math.min(minY, wy[i] - 300);
            maxX = Math.max(maxX, wx[i] + 300);
            maxY = Math.max(maxY, wy[i] + 300);
        }
        for (int i = 0; i < points; i++) {
            int j = (i + 1) % points;
            int dx = wx[j] - wx[i];
            int dy = wy[j] - wy[i];
            segLen[i] = isqrt(dx * dx + dy * dy);
            segUx[i] = dx * 1024 / segLen[i];
            segUy[i] = dy * 1024 / segLen[i];
        }
        if (numberDrawer == null) {
            // Read directly: Main.loadSprites would also load (and paint) the images while the
            // menu, its sprites already released, is still the screen shown.
            try {
                numberDrawer = new Anim(Draw.readAll("banner.ajo"), 0, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** A run starts: the score is cleared (a race's three heats then add up). */
    static void init() {
        score = 0;
        for (int i = 0; i < 11; i++) {
            slotScores[i] = 0;
        }
    }

    /**
     * Builds the player's car (payload bytes 0 to 4: speed, power, handling, armour, weight; the
     * shop vehicle adds boost, grip, toughness) and the opponents'. In a race lvl is the level
     * minus the heat (0 to 2), which setPhase turns into the player's grid slot.
     */
    static void spawn(int lvl, int carSlot, byte[] payload, byte[] payload2, int opponents) {
        heat = Math.max(0, Math.min(2, level - lvl));
        count = 1 + Math.max(0, Math.min(5, opponents));
        cars = new Pointer[count];
        byte[] shop = Storage.carStats[Storage.gearLimits[carModel] + carVariant];
        for (int k = 0; k < count; k++) {
            Pointer p = new Pointer();
            cars[k] = p;
            p.color = CAR_COLORS[k];
            int[] stat = new int[8];
            for (int i = 0; i < 8; i++) {
                // Opponents get about 1 + arena in every stat.
                stat[i] = k == 0 ? (i < 5 ? payload[i] : shop[i - 5]) : arena + Effects.randomBelow(3);
                stat[i] = Math.max(1, Math.min(8, stat[i]));
            }
            p.top = 230 + 20 * stat[0];
            p.power = 120 + 30 * stat[1];
            p.turn = 110 + 14 * stat[2] + 6 * stat[6];
            p.defence = 4 + stat[3] + stat[7] / 2;
            p.weight = 4 + stat[4];
            p.boostMs = 1000 + 150 * stat[5];
            p.grass = 40 + 4 * stat[6];
            p.lane = Effects.randomBelow(81) - 40;
        }
    }

    /**
     * The start (phase 0 with rivals, 4 alone; the mode decides the grid): in a race the player
     * starts from grid slot 6, 4 and then 2 by heat, the opponents filling the free slots in pairs
     * behind the start line; in a derby the cars start spread round the course. The round is not
     * running yet, and the camera follows the player.
     */
    static void setPhase(int phase) {
        int grid = mode == 0 ? 5 - 2 * heat : 0;
        int s = points - 1;
        for (int k = 0; k < count; k++) {
            Pointer p = cars[k];
            int x;
            int y;
            if (mode == 2) {
                int w = k * points / count;
                x = wx[w];
                y = wy[w];
                p.heading = angleOf(segUx[w], segUy[w]) << 8;
                p.next = (w + 1) % points;
            } else {
                int slot = k == 0 ? grid : k <= grid ? k - 1 : k;
                int back = 60 + 70 * (slot / 2);
                int side = slot % 2 == 0 ? -35 : 35;
                x = wx[0] - (segUx[s] * back >> 10) - (segUy[s] * side >> 10);
                y = wy[0] - (segUy[s] * back >> 10) + (segUx[s] * side >> 10);
                p.heading = angleOf(segUx[s], segUy[s]) << 8;
                p.next = 1;
            }
            p.x = x << 8;
            p.y = y << 8;
            p.travel[0] = x;
            p.travel[1] = y;
        }
        running = false;
        timed = false;
        timeUp = false;
        hold = false;
        hit = 0;
        value = 0;
        closing = 0;
        finishers = 0;
        steerInput = 0;
        boostTime = 0;
        spinAngle = 0;
        popupTime = 0;
        Pointer.direction = 0;
        Pointer.state = 0;
        bind(cars[0]);
        resetBoard();
    }

    static Pointer pointerOf(int idx) {
        return cars[idx];
    }

    /** The player's index in cars. */
    static int board() {
        return 0;
    }

    /** The camera follows the car (update). */
    static void bind(Pointer p) {
        followed = p;
        view = camera;
        update();
    }

    static void readPosition(int[] xy) {
        xy[0] = view[0];
        xy[1] = view[1];
    }

    /** The camera is this array itself, which the caller then moves; no car is followed. */
    static void setPosition(int[] xy) {
        followed = null;
        view = xy;
    }

    /** The camera follows its car, if bound to one: at the start, in the lights and in play. */
    static void update() {
        if (followed != null) {
            camera[0] = followed.travel[0];
            camera[1] = followed.travel[1];
        }
    }

    static void configure(boolean isTimed, long limit) {
        timed = isTimed;
        timeLeft = (int) limit;
    }

    static void startRound() {
        running = true;
    }

    /** The position board from scratch: every car's key, then the places. */
    static void resetBoard() {
        clearBoard();
        updateBoard();
    }

    /** Play starts: places from the grid, and overtakes count from the start place. */
    static void prepareBoard() {
        resetBoard();
        best = cars[0].place;
    }

    /** The position board's sort key of each car (rank), which updateBoard then compares. */
    static void clearBoard() {
        if (cars == null) {
            return;
        }
        for (int k = 0; k < count; k++) {
            cars[k].order = rank(cars[k]);
        }
    }

    /**
     * Places from the keys of clearBoard: a race ranks finishers by order, then laps and
     * waypoints, then distance to the next waypoint, wrecks last; a derby ranks by damage, wrecks
     * last. A race awards 50 for each place gained beyond the best place so far this heat.
     */
    static void updateBoard() {
        if (cars == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int place = 1;
            for (int j = 0; j < count; j++) {
                if (cars[j].order > cars[i].order || cars[j].order == cars[i].order && j < i) {
                    place++;
                }
            }
            cars[i].place = place;
        }
        if (running && mode == 0 && cars[0].place < best) {
            award(3, 50 * (best - cars[0].place));
            best = cars[0].place;
        }
    }

    static int rank(Pointer p) {
        if (mode == 2) {
            return p.damage >= 100 ? -1 : 100 - p.damage;
        }
        if (p.finish > 0) {
            return (1 << 30) - p.finish;
        }
        int d = Math.abs(wx[p.next] - p.travel[0]) + Math.abs(wy[p.next] - p.travel[1]);
        return (p.damage >= 100 ? 0 : 1 << 24) + (p.prog << 12) - Math.min(d, 4095);
    }

    /** Counts the round clock (real ms of the frame): time up in a timed round, or a race closing. */
    static void setTimer(long ms) {
        if (!running) {
            return;
        }
        int t = (int) Math.min(ms, 500L);
        if (timed && (timeLeft -= t) <= 0) {
            timeLeft = 0;
            timeUp = true;
            resetBoard();
            end(0, cars[0].place);
        } else if (closing > 0 && (closing -= t) <= 0) {
            // 20 s after the winner the race closes, and the player keeps the current place.
            resetBoard();
            end(1, cars[0].place);
        }
    }

    /** A frame's time in ms (t is ms * 256), at most 100 so a stall does not jump the cars. */
    static int stepMillis(int t) {
        return Math.min(t >> 8, 100);
    }

    /** Physics of one frame: the player's input, driving, collisions. */
    static void step(int t) {
        if (!running) {
            return;
        }
        int ms = stepMillis(t);
        cars[0].steer = steerInput;
        cars[0].brake = hold;
        for (int k = 0; k < count; k++) {
            if (cars[k].damage < 100) {
                drive(cars[k], ms, k == 0 && Pointer.state != 0);
            }
        }
        collide();
    }

    /**
     * Auto throttle up to the top speed (less on the grass, more in a boost); brake, and then
     * reverse, while held. No control in the air or in a spin (updateSwing).
     */
    static void drive(Pointer p, int ms, boolean spinning) {
        if (p.air > 0) {
            p.air -= ms;
        } else if (!spinning) {
            int top = p.top;
            int acc = p.power;
            if (!onTrack(p.travel[0], p.travel[1])) {
                top = top * p.grass / 100;
            }
            if (p == cars[0] && boostTime > 0) {
                top = top * 4 / 3;
                acc *= 2;
            }
            // Steering needs speed: full turn rate from 100 px/s.
            int turn = p.turn * ms * Math.min(Math.abs(p.speed), 100) * 64 / 25000;
            p.heading = p.heading + (p.speed < 0 ? -p.steer : p.steer) * turn & 0xFFFF;
            if (p.brake && p.speed > 0) {
                p.speed = Math.max(0, p.speed - 600 * ms / 1000);
            } else if (p.brake) {
                p.speed = Math.max(-100, p.speed - acc * ms / 2000);
            } else if (p.speed < top) {
                p.speed = Math.min(top, p.speed + acc * ms / 1000);
            } else {
                p.speed = Math.max(top, p.speed - 400 * ms / 1000);
            }
        }
        int a = p.heading >> 8;
        p.x += ((cos(a) * p.speed >> 10) + p.pushX) * ms * 32 / 125;
        p.y += ((sin(a) * p.speed >> 10) + p.pushY) * ms * 32 / 125;
        p.pushX -= p.pushX * Math.min(ms, 150) / 150;
        p.pushY -= p.pushY * Math.min(ms, 150) / 150;
        if (p.x < minX << 8 || p.x > maxX << 8 || p.y < minY << 8 || p.y > maxY << 8) {
            // A wall: bounce back.
            p.x = Math.max(minX << 8, Math.min(maxX << 8, p.x));
            p.y = Math.max(minY << 8, Math.min(maxY << 8, p.y));
            p.speed = -p.speed / 2;
            p.pushX = -p.pushX / 2;
            p.pushY = -p.pushY / 2;
        }
        p.travel[0] = p.x >> 8;
        p.travel[1] = p.y >> 8;
    }

    /** Race AI: the next waypoint, off by its own lane, cutting towards the one after when close. */
    static void follow(Pointer p) {
        int n = p.next;
        int s = (n + points - 1) % points;
        int tx = wx[n] - (segUy[s] * p.lane >> 10);
        int ty = wy[n] + (segUx[s] * p.lane >> 10);
        if (Math.abs(tx - p.travel[0]) + Math.abs(ty - p.travel[1]) < 150) {
            int m = (n + 1) % points;
            tx = (tx + wx[m]) / 2;
            ty = (ty + wy[m]) / 2;
        }
        aim(p, tx, ty);
    }

    /** Derby AI: chase the nearest car (with some noise), choosing again every second or so. */
    static void chase(Pointer p, int k, int ms) {
        p.think -= ms;
        if (p.think <= 0 || p.target == k || cars[p.target].damage >= 100) {
            p.think = 800 + Effects.randomBelow(800);
            int near = Integer.MAX_VALUE;
            for (int j = 0; j < count; j++) {
                Pointer q = cars[j];
                int d = Math.abs(q.travel[0] - p.travel[0]) + Math.abs(q.travel[1] - p.travel[1]) + Effects.randomBelow(300);
                if (j != k && q.damage < 100 && d < near) {
                    near = d;
                    p.target = j;
                }
            }
        }
        aim(p, cars[p.target].travel[0], cars[p.target].travel[1]);
        p.brake = false;
    }

    /** Steers towards a point, braking when it is far off to the side at speed. */
    static void aim(Pointer p, int tx, int ty) {
        int d = (angleOf(tx - p.travel[0], ty - p.travel[1]) - (p.heading >> 8) + 128 & 255) - 128;
        p.steer = d > 3 ? 1 : d < -3 ? -1 : 0;
        p.brake = (d > 40 || d < -40) && p.speed > p.top / 2;
    }

    /**
     * Car against car: push apart, knock both along the line between them by weight, and damage
     * each by the other's speed into it (from 60 px/s), times the striker's weight over the
     * victim's defence. Cars in the air and wrecks are passed through.
     */
    static void collide() {
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count && running; j++) {
                Pointer a = cars[i];
                Pointer b = cars[j];
                if (a.damage >= 100 || b.damage >= 100 || a.air > 0 || b.air > 0) {
                    continue;
                }
                int dx = b.travel[0] - a.travel[0];
                int dy = b.travel[1] - a.travel[1];
                int d2 = dx * dx + dy * dy;
                if (d2 == 0 || d2 >= 4 * CAR * CAR) {
                    continue;
                }
                int d = isqrt(d2);
                int nx = dx * 1024 / d;
                int ny = dy * 1024 / d;
                int gap = (2 * CAR - d) * 128;
                a.x -= nx * gap >> 10;
                a.y -= ny * gap >> 10;
                b.x += nx * gap >> 10;
                b.y += ny * gap >> 10;
                a.travel[0] = a.x >> 8;
                a.travel[1] = a.y >> 8;
                b.travel[0] = b.x >> 8;
                b.travel[1] = b.y >> 8;
                int va = velocity(a, nx, ny);
                int vb = velocity(b, nx, ny);
                int closing = va - vb;
                if (closing <= 0) {
                    continue;
                }
                int ka = closing * b.weight / (a.weight + b.weight);
                int kb = closing - ka;
                a.pushX -= nx * ka >> 10;
                a.pushY -= ny * ka >> 10;
                b.pushX += nx * kb >> 10;
                b.pushY += ny * kb >> 10;
                if (va > 0) {
                    a.speed /= 2;
                }
                if (vb < 0) {
                    b.speed /= 2;
                }
                hurt(b, a, Math.min(va, closing));
                hurt(a, b, Math.min(-vb, closing));
            }
        }
    }

    /** The car's speed along (nx, ny) / 1024, in px/s. */
    static int velocity(Pointer p, int nx, int ny) {
        int a = p.heading >> 8;
        return (((cos(a) * p.speed >> 10) + p.pushX) * nx + ((sin(a) * p.speed >> 10) + p.pushY) * ny) >> 10;
    }

    /** Damage from a hit at speed px/s; the player scores rams and wrecks, or loses when wrecked. */
    static void hurt(Pointer victim, Pointer striker, int speed) {
        if (!running || speed < 60 || victim.damage >= 100) {
            return;
        }
        int dmg = Math.min(100 - victim.damage, Math.max(1, speed * striker.weight / victim.defence / 20));
        victim.damage += dmg;
        if (striker == cars[0]) {
            award(7, dmg * (mode == 2 ? 50 : 2));
        }
        if (victim.damage < 100) {
            return;
        }
        victim.speed = 0;
        victim.pushX = 0;
        victim.pushY = 0;
        if (victim == cars[0]) {
            end(2, 0);
            return;
        }
        if (striker == cars[0]) {
            award(8, mode == 2 ? 500 : 100);
        }
        if (mode == 2) {
            for (int k = 1; k < count; k++) {
                if (cars[k].damage < 100) {
                    return;
                }
            }
            resetBoard();
            end(1, 1);
        }
    }

    /** Waypoints passed (driving and lap points, the finish) and ramp jumps (stunt points). */
    static void progress(Pointer p, int k) {
        if (p.damage >= 100) {
            return;
        }
        int n = p.next;
        int s = (n + points - 1) % points;
        int dx = p.travel[0] - wx[n];
        int dy = p.travel[1] - wy[n];
        if (dx * segUx[s] + dy * segUy[s] >= 0 && dx * dx + dy * dy < 160 * 160) {
            p.next = (n + 1) % points;
            p.prog++;
            p.lane = Effects.randomBelow(81) - 40;
            if (k == 0) {
                award(2, segLen[s] / 40);
                if (p.prog % points == 0) {
                    award(4, 100);
                }
            }
            if (mode == 0 && p.prog == LAPS * points) {
                p.finish = ++finishers;
                if (k == 0) {
                    resetBoard();
                    end(1, p.finish);
                    return;
                }
                if (closing == 0) {
                    closing = 20000;
                }
            }
        }
        for (int i = 0; i < 2 && p.air <= 0 && p.speed > 150; i++) {
            int r = RAMPS[arena][i];
            int rx = p.travel[0] - (wx[r] + wx[(r + 1) % points]) / 2;
            int ry = p.travel[1] - (wy[r] + wy[(r + 1) % points]) / 2;
            int along = rx * segUx[r] + ry * segUy[r] >> 10;
            int side = rx * segUy[r] - ry * segUx[r] >> 10;
            if (along > -30 && along < 30 && side > -RAMP && side < RAMP) {
                // Air time grows with speed: 600 ms at 300 px/s.
                p.air = p.speed * 2;
                if (k == 0) {
                    award(6, p.speed / 4);
                }
            }
        }
    }

    /**
     * Stunt spins (mode 1), keys 1 and 3: the car's body turns a full turn in 0.6 s while it
     * slides on, until the key is released or two turns are done. Landing within 45 degrees of
     * straight scores each full turn at a quarter of the speed it had when the spin began;
     * otherwise the car skids to a third of its speed.
     */
    static void spin(int t) {
        if (!running) {
            return;
        }
        Pointer p = cars[0];
        if (Pointer.state == 0 && (Pointer.direction == 1 || Pointer.direction == -1)) {
            Pointer.state = Pointer.direction;
            Pointer.direction *= 2;
            spinAngle = 0;
            spinSpeed = Math.max(0, p.speed);
        }
        if (Pointer.state == 0) {
            return;
        }
        spinAngle += (Pointer.state < 0 ? -109 : 109) * (t >> 8);
        int a = Math.abs(spinAngle);
        if (a >= 2 << 16) {
            a = 2 << 16;
        } else if (Pointer.state == -1 || Pointer.state == 1) {
            return;
        }
        int r = a & 0xFFFF;
        int turns = a + 0x2000 >> 16;
        if (r < 0x2000 || r > 0xE000) {
            if (turns > 0) {
                award(5, turns * spinSpeed / 5);
            }
        } else {
            p.speed /= 3;
        }
        p.heading = p.heading + spinAngle & 0xFFFF;
        spinAngle = 0;
        Pointer.state = 0;
    }

    /** GameplayScreen's boost cooldown runs again once neither a boost nor a spin is on. */
    static void updateTimers(int t) {
        if (boostTime <= 0 && Pointer.state == 0) {
            GameplayScreen.actionLocked = false;
        }
    }

    /** AI steering of the opponents for the next step: the racing line, or the derby chase. */
    static void updateMotion(int t) {
        if (!running) {
            return;
        }
        int ms = stepMillis(t);
        for (int k = 1; k < count; k++) {
            Pointer p = cars[k];
            if (p.damage < 100 && mode == 2) {
                chase(p, k, ms);
            } else if (p.damage < 100) {
                follow(p);
            }
        }
    }

    /** Ram dashes recharge (Pointer.release), and a spinning player's car slides and slows. */
    static void updateSwing(int t) {
        if (!running) {
            return;
        }
        int ms = stepMillis(t);
        for (int k = 0; k < count; k++) {
            cars[k].lunge -= ms;
        }
        Pointer p = cars[0];
        if (Pointer.state != 0 && p.air <= 0) {
            p.speed -= p.speed * ms / 1200;
        }
    }

    /** The boost (flash) runs out: its speed and flame. */
    static void updateFx(int t) {
        boostTime -= t >> 8;
    }

    /** Scoring: waypoints, laps and the finish, and ramp jumps, for every car (progress). */
    static void updateSlots(int t) {
        for (int k = 0; k < count && running; k++) {
            progress(cars[k], k);
        }
    }

    /** The award popup over the player's car rises and fades. */
    static void updateEffects(int t) {
        popupTime -= t >> 8;
    }

    /** Up key: kind 2 is a boost, a third faster and twice the acceleration for 1.15 to 2.2 s. */
    static void flash(int kind) {
        if (kind == 2 && running && boostTime <= 0) {
            boostTime = cars[0].boostMs;
            award(9, 25);
        }
    }

    static void setHold(boolean held) {
        hold = held;
    }

    /** 1 left, 2 right, 0 straight. */
    static void setDirection(int dir) {
        steerInput = dir == 1 ? -1 : dir == 2 ? 1 : 0;
    }

    /** A timed round (stunt, derby) ran out of time. */
    static boolean isFinished() {
        return timeUp;
    }

    /** 0 going on, 1 done (race finished, every derby opponent wrecked), 2 the player wrecked. */
    static int hitKind() {
        return hit;
    }

    /** The player's place when the round ended. */
    static int takeValue() {
        return value;
    }

    /** Lets go of the controls (the menu opened or closed). */
    static void stopAll() {
        steerInput = 0;
        hold = false;
    }

    static void endRound() {
        stopAll();
    }

    static void end(int kind, int place) {
        running = false;
        hit = kind;
        value = place;
        Pointer.state = 0;
        if (kind == 1 && mode == 0) {
            award(10, PLACE_BONUS[place - 1]);
        }
        if (kind != 2 && mode == 2) {
            award(10, DERBY_BONUS[place - 1] + (100 - cars[0].damage) * 10);
        }
    }

    /** Adds points, times the arena's tier, to a tally row and the score. */
    static void award(int row, int pts) {
        pts *= tier;
        slotScores[row] += pts;
        score += pts;
        if (row > 2) {
            popup = pts;
            popupTime = 1000;
        }
    }

    static boolean onTrack(int x, int y) {
        for (int i = 0; i < points; i++) {
            int dx = x - wx[i];
            int dy = y - wy[i];
            int a = Math.max(0, Math.min(segLen[i], dx * segUx[i] + dy * segUy[i] >> 10));
            int ex = dx - (segUx[i] * a >> 10);
            int ey = dy - (segUy[i] * a >> 10);
            if (ex * ex + ey * ey < TRACK * TRACK) {
                return true;
            }
        }
        return false;
    }

    static int sin(int a) {
        a &= 255;
        int v = SIN[a < 128 ? (a <= 64 ? a : 128 - a) : (a <= 192 ? a - 128 : 256 - a)];
        return a < 128 ? v : -v;
    }

    static int cos(int a) {
        return sin(a + 64);
    }

    /** The angle (0 to 255) of a vector, with atan(r) ~ r + 0.35 r (1 - r) per octant. */
    static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a;
        if (ax >= ay) {
            int n = ay * 32 / ax;
            a = n + 11 * n * (32 - n) / 1024;
        } else {
            int n = ax * 32 / ay;
            a = 64 - n - 11 * n * (32 - n) / 1024;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        return (dy < 0 ? 256 - a : a) & 255;
    }

    static int isqrt(int v) {
        int r = 0;
        for (int b = 1 << 12; b > 0; b >>= 1) {
            if ((r + b) * (r + b) <= v) {
                r += b;
            }
        }
        return r;
    }

    /** The course on its grass, the start line, the ramps and the cars. */
    static void draw(Graphics g) {
        if (cars == null) {
            return;
        }
        int ox = SCREEN_X - view[0];
        int oy = SCREEN_Y - view[1];
        int[] col = COLORS[arena];
        g.setClip(0, 0, 480, 800);
        g.setColor(col[0]);
        g.fillRect(0, 0, 480, 800);
        g.setColor(col[1]);
        for (int tx = ((view[0] - SCREEN_X) / 160 - 1) * 160; tx < view[0] + SCREEN_X; tx += 160) {
            for (int ty = ((view[1] - SCREEN_Y) / 160 - 1) * 160; ty < view[1] + SCREEN_Y; ty += 160) {
                if (((tx + ty) / 160 & 1) == 0) {
                    g.fillRect(tx + ox, ty + oy, 160, 160);
                }
            }
        }
        g.setColor(0x202020);
        g.fillRect(0, 0, minX + ox, 800);
        g.fillRect(maxX + ox, 0, 480, 800);
        g.fillRect(0, 0, 480, minY + oy);
        g.fillRect(0, maxY + oy, 480, 800);
        band(g, ox, oy, TRACK + 8, col[3]);
        band(g, ox, oy, TRACK, col[2]);
        int s = points - 1;
        for (int i = 0; i < 16; i++) {
            int side = (i >> 1) * 20 - 70;
            int along = (i & 1) * 20 - 10;
            g.setColor((i + (i >> 1) & 1) == 0 ? 0xFFFFFF : 0);
            quad(g, wx[0] + ox + (segUx[s] * along - segUy[s] * side >> 10), wy[0] + oy + (segUy[s] * along + segUx[s] * side >> 10), segUx[s], segUy[s], 10, 10);
        }
        for (int i = 0; i < 2; i++) {
            int r = RAMPS[arena][i];
            int x = (wx[r] + wx[(r + 1) % points]) / 2 + ox;
            int y = (wy[r] + wy[(r + 1) % points]) / 2 + oy;
            g.setColor(0xF0C020);
            quad(g, x, y, segUx[r], segUy[r], 24, RAMP);
            g.setColor(0x806010);
            quad(g, x + (segUx[r] * 12 >> 10), y + (segUy[r] * 12 >> 10), segUx[r], segUy[r], 6, RAMP);
        }
        for (int k = count - 1; k >= 0; k--) {
            drawCar(g, cars[k], ox, oy);
        }
    }

    /** The course as segments of half width w with round joints. */
    static void band(Graphics g, int ox, int oy, int w, int color) {
        g.setColor(color);
        for (int i = 0; i < points; i++) {
            int j = (i + 1) % points;
            quad(g, (wx[i] + wx[j]) / 2 + ox, (wy[i] + wy[j]) / 2 + oy, segUx[i], segUy[i], segLen[i] / 2, w);
            g.fillArc(wx[i] + ox - w, wy[i] + oy - w, 2 * w, 2 * w, 0, 360);
        }
    }

    /** A rectangle centred on (x, y), half length hl along (ux, uy) / 1024 and half width hw. */
    static void quad(Graphics g, int x, int y, int ux, int uy, int hl, int hw) {
        int ax = ux * hl >> 10;
        int ay = uy * hl >> 10;
        int bx = -uy * hw >> 10;
        int by = ux * hw >> 10;
        g.fillTriangle(x + ax + bx, y + ay + by, x + ax - bx, y + ay - by, x - ax - bx, y - ay - by);
        g.fillTriangle(x - ax - bx, y - ay - by, x - ax + bx, y - ay + by, x + ax + bx, y + ay + by);
    }

    /** A car body with its roof; the player's has a white outline, a jumping car a shadow. */
    static void drawCar(Graphics g, Pointer p, int ox, int oy) {
        int a = p.heading + (p == cars[0] ? spinAngle : 0) >> 8 & 255;
        int ux = cos(a);
        int uy = sin(a);
        int x = p.travel[0] + ox;
        int y = p.travel[1] + oy;
        if (p.air > 0) {
            g.setColor(0x202020);
            quad(g, x + 6, y + 10, ux, uy, 20, 11);
            y -= 10;
        }
        if (p == cars[0]) {
            g.setColor(0xFFFFFF);
            quad(g, x, y, ux, uy, 23, 14);
        }
        g.setColor(p.damage >= 100 ? 0x383838 : p.color);
        quad(g, x, y, ux, uy, 20, 11);
        g.setColor(0x202020);
        quad(g, x + (ux * 3 >> 10), y + (uy * 3 >> 10), ux, uy, 6, 8);
    }

    /** Headlights, brake lights (bright while braking) and the player's boost flame. */
    static void drawLights(Graphics g) {
        int ox = SCREEN_X - view[0];
        int oy = SCREEN_Y - view[1];
        for (int k = 0; k < count; k++) {
            Pointer p = cars[k];
            if (p.damage >= 100) {
                continue;
            }
            int a = p.heading + (k == 0 ? spinAngle : 0) >> 8 & 255;
            int ux = cos(a);
            int uy = sin(a);
            int x = p.travel[0] + ox;
            int y = p.travel[1] + oy - (p.air > 0 ? 10 : 0);
            for (int side = -7; side <= 7; side += 14) {
                int sx = (-uy * side >> 10) - 2;
                int sy = (ux * side >> 10) - 2;
                g.setColor(0xFFF0A0);
                g.fillRect(x + (ux * 18 >> 10) + sx, y + (uy * 18 >> 10) + sy, 4, 4);
                g.setColor(p.brake && p.speed > 0 ? 0xFF2020 : 0x801010);
                g.fillRect(x - (ux * 19 >> 10) + sx, y - (uy * 19 >> 10) + sy, 4, 4);
            }
            if (k == 0 && boostTime > 0) {
                int bx = x - (ux * 20 >> 10);
                int by = y - (uy * 20 >> 10);
                int len = 30 + Effects.randomBelow(12);
                g.setColor(0xFF9020);
                g.fillTriangle(bx - (uy * 6 >> 10), by + (ux * 6 >> 10), bx + (uy * 6 >> 10), by - (ux * 6 >> 10), x - (ux * len >> 10), y - (uy * len >> 10));
            }
        }
    }

    /** The minimap, top right: the course and the cars, the player as the big white dot. */
    static void drawBoard(Graphics g) {
        int sc = Math.min(120 * 1024 / (maxX - minX), 150 * 1024 / (maxY - minY));
        int bx = 352;
        int by = 8;
        g.setColor(0);
        g.fillRect(bx - 4, by - 4, ((maxX - minX) * sc >> 10) + 8, ((maxY - minY) * sc >> 10) + 8);
        g.setColor(0xC0C0C0);
        for (int i = 0; i < points; i++) {
            int j = (i + 1) % points;
            g.drawLine(bx + ((wx[i] - minX) * sc >> 10), by + ((wy[i] - minY) * sc >> 10), bx + ((wx[j] - minX) * sc >> 10), by + ((wy[j] - minY) * sc >> 10));
        }
        for (int k = count - 1; k >= 0; k--) {
            Pointer p = cars[k];
            int r = k == 0 ? 4 : 2;
            g.setColor(k == 0 ? 0xFFFFFF : p.damage >= 100 ? 0x606060 : p.color);
            g.fillRect(bx + ((p.travel[0] - minX) * sc >> 10) - r, by + ((p.travel[1] - minY) * sc >> 10) - r, 2 * r + 1, 2 * r + 1);
        }
    }

    /**
     * Top left: score; lap N/3 (flag) or time left (clock); place N/6 (podium); the damage bar
     * and the boost arrow (lit when ready). Top centre: time left before a race closes.
     */
    static void drawHud(Graphics g) {
        Pointer p = cars[0];
        g.setColor(0);
        g.fillRect(0, 0, 172, 142);
        Draw.drawString(g, 2, String.valueOf(score), 10, 8, 20);
        g.setColor(0xE0E0E0);
        if (timed) {
            g.drawArc(10, 44, 22, 22, 0, 360);
            g.drawLine(21, 55, 21, 47);
            g.drawLine(21, 55, 27, 55);
            Draw.drawString(g, 2, clock(timeLeft), 44, 42, 20);
        } else {
            for (int i = 0; i < 6; i += 2) {
                g.fillRect(10 + i % 3 * 8, 46 + i / 3 * 8, 8, 8);
            }
            g.drawRect(10, 46, 24, 16);
            Draw.drawString(g, 2, Math.min(LAPS, p.prog / points + 1) + "/" + LAPS, 44, 42, 20);
        }
        if (mode != 1) {
            g.fillRect(10, 86, 8, 12);
            g.fillRect(18, 80, 8, 18);
            g.fillRect(26, 90, 8, 8);
            Draw.drawString(g, 2, p.place + "/" + count, 44, 76, 20);
        }
        g.setColor(0x603030);
        g.fillRect(10, 114, 120, 14);
        g.setColor(p.damage > 70 ? 0xE03020 : 0x30C030);
        g.fillRect(10, 114, (100 - p.damage) * 120 / 100, 14);
        g.setColor(GameplayScreen.actionCooldown == 0 && !GameplayScreen.actionLocked ? 0x30E0FF : 0x505050);
        g.fillTriangle(142, 128, 166, 128, 154, 108);
        if (closing > 0) {
            Draw.drawString(g, 2, clock(closing), SCREEN_X, 8, 17);
        }
    }

    static String clock(int ms) {
        int s = (ms + 999) / 1000;
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
    }

    /** The last award rising over the player's car, and a blinking arrow when the boost is ready again. */
    static void drawHints(Graphics g) {
        if (!running) {
            return;
        }
        int x = cars[0].travel[0] + SCREEN_X - view[0];
        int y = cars[0].travel[1] + SCREEN_Y - view[1];
        if (popupTime > 0) {
            Draw.drawString(g, 2, "+" + popup, x, y - 30 - (1000 - popupTime) / 25, 33);
        }
        if (GameplayScreen.cooldownOver && System.currentTimeMillis() - GameplayScreen.cooldownOverAt < 1500 && Main.frameCount % 4 < 2) {
            g.setColor(0x30E0FF);
            g.fillTriangle(x - 12, y + 56, x + 12, y + 56, x, y + 36);
        }
    }
}
