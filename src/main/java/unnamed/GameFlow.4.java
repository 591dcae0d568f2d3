package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Camera and aim state here is static and shared by every instance. loadCameras has to run before
 * setActiveCamera, which reads cameraMatrices, cameraBinIds, cameraScales and the offsets.
 */
public final class GameFlow extends GameScreen implements Controller {
    public static PoolGame scene;
    public static int power = 0x8000;
    private static Animation[] cameras;
    public static int hitCount = 0;
    public static int currentRack = 1;
    public static String[] camPaths;
    public static String[] bgPaths;
    public static String[] bgcPaths;
    public static int currentIndex = 0;
    private static int[] cueRotation = new int[2];
    private static int[] ballCounts = new int[2];
    private static int[][] pocketCenters;
    private static int[][] currentMatrices;
    private static int[][] pocketDepths;
    public static final int[] offsetsX;
    public static final int[] offsetsY;
    public static int baseY;
    public static int frameX;
    public static int[][][] cameraMatrices;
    public static final int[] cameraBinIds;
    public static final int[] cornerVelX;
    public static final int[] ballXPositions;
    public static final int[] ballYPositions;
    public static int[][][] cameraData;
    public static int[] cameraScales;
    private static int activeIndex;
    private static int[] ballVYs;
    public static int[] anchor;
    public static int[] aimOrigin;
    public static int[] axisEnd;
    private static int axisFlag;
    public static int[] cueTable;

    // Loads the camera table and rescales the 16.16 fixed-point camera data.
    public final void loadCameras() {
        InputStream input = Application.instance.getClass()
                .getResourceAsStream("/cameras.bin");
        DataInputStream data = new DataInputStream(input);

        // A read error ends loading silently. Entries not yet read keep 0 or null, and the scaling
        // below still runs on them.
        try {
            int count;
            // A negative count throws NegativeArraySizeException, which is not an IOException.
            cameraData = new int[count = data.readInt()][4][3];
            cameraScales = new int[count];
            camPaths = new String[count];
            bgcPaths = new String[count];
            bgPaths = new String[count];

            for (int cam = 0; cam < count; ++cam) {
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        cameraData[cam][row][col] = data.readInt();
                        if (row == 3 && col == 2) {
                            // Only the last element of row 3 is offset, and this happens before
                            // any scaling. Every matrix built from this record sees the shifted
                            // value.
                            cameraData[cam][row][col] -= 1867992;
                        }
                    }
                }

                // Each record is twelve matrix ints in row-major order followed by one scale int,
                // 52 bytes in all. The file begins with a 4-byte count.
                cameraScales[cam] = data.readInt();
                // Resource names come only from the record index, so the files must follow this
                // numbering.
                camPaths[cam] = "/cam_" + cam;
                bgcPaths[cam] = "/bgc_" + cam + "a.png";
                bgPaths[cam] = "/bg_" + cam + "a.png";
            }
        } catch (IOException e) {
        }

        // Each product is widened to long before the shift so that two 16.16 values cannot
        // overflow int. For example, 0x20000 (2.0) times 0x18000 (1.5) is 0x300000000, and
        // shifting right by 16 gives 0x30000 (3.0). When bit 27 of the two operands differs, the
        // first operand is negated before the multiply and the result after it. For operands
        // between -2048.0 and 2048.0, bit 27 matches the sign, so a mixed-sign product rounds
        // toward zero rather than down: -1 times 0x8000 gives 0, not -1.
        if (((cameraScales[0] ^ BitUtil.parse("1.32")) & 0x8000000) != 0) {
            cameraScales[0] = -((int) ((long) (-cameraScales[0]) * BitUtil.parse("1.32") >> 16));
        } else {
            cameraScales[0] = (int) ((long) cameraScales[0] * BitUtil.parse("1.32") >> 16);
        }

        if (((cameraScales[1] ^ BitUtil.parse("1.27")) & 0x8000000) != 0) {
            cameraScales[1] = -((int) ((long) (-cameraScales[1]) * BitUtil.parse("1.27") >> 16));
        } else {
            cameraScales[1] = (int) ((long) cameraScales[1] * BitUtil.parse("1.27") >> 16);
        }

        if (((cameraScales[2] ^ BitUtil.parse("1.25")) & 0x8000000) != 0) {
            cameraScales[2] = -((int) ((long) (-cameraScales[2]) * BitUtil.parse("1.25") >> 16));
        } else {
            cameraScales[2] = (int) ((long) cameraScales[2] * BitUtil.parse("1.25") >> 16);
        }

        if (((cameraScales[3] ^ BitUtil.parse("1.25")) & 0x8000000) != 0) {
            cameraScales[3] = -((int) ((long) (-cameraScales[3]) * BitUtil.parse("1.25") >> 16));
        } else {
            cameraScales[3] = (int) ((long) cameraScales[3] * BitUtil.parse("1.25") >> 16);
        }

        if (((cameraScales[4] ^ BitUtil.parse("1.25")) & 0x8000000) != 0) {
            cameraScales[4] = -((int) ((long) (-cameraScales[4]) * BitUtil.parse("1.25") >> 16));
        } else {
            cameraScales[4] = (int) ((long) cameraScales[4] * BitUtil.parse("1.25") >> 16);
        }

        // cameraMatrices must already hold a 4x3 array for every cameraBinIds entry. Each one
        // starts from the record its id names, and the scaling below writes only into
        // cameraMatrices.
        for (int index = 0; index < cameraBinIds.length; ++index) {
            Matrix.copyInto(cameraMatrices[index], cameraData[cameraBinIds[index]]);
            switch (index) {
                case 4:
                case 6:
                case 7:
                case 19:
                    // For these indices, rows 1, 2 and 3 are scaled column by column by
                    // ballXPositions. Row 0 is not scaled; it is rebuilt from the already scaled
                    // rows 1 and 2, so those rows must be written first.
                    if (((cameraMatrices[index][1][0] ^ ballXPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][1][0] = -((int) ((long) (-cameraMatrices[index][1][0])
                                * ballXPositions[0] >> 16));
                    else
                        cameraMatrices[index][1][0] = (int) ((long) cameraMatrices[index][1][0]
                                * ballXPositions[0] >> 16);

                    if (((cameraMatrices[index][1][1] ^ ballXPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][1][1] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * ballXPositions[1] >> 16));
                    else
                        cameraMatrices[index][1][1] = (int) ((long) cameraMatrices[index][1][1]
                                * ballXPositions[1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ ballXPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][1][2] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * ballXPositions[2] >> 16));
                    else
                        cameraMatrices[index][1][2] = (int) ((long) cameraMatrices[index][1][2]
                                * ballXPositions[2] >> 16);

                    if (((cameraMatrices[index][2][0] ^ ballXPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][2][0] = -((int) ((long) ((-cameraMatrices[index][2][0]))
                                * ballXPositions[0] >> 16));
                    else
                        cameraMatrices[index][2][0] = (int) ((long) cameraMatrices[index][2][0]
                                * ballXPositions[0] >> 16);

                    if (((cameraMatrices[index][2][1] ^ ballXPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][2][1] = -((int) ((long) ((-cameraMatrices[index][2][1]))
                                * ballXPositions[1] >> 16));
                    else
                        cameraMatrices[index][2][1] = (int) ((long) cameraMatrices[index][2][1]
                                * ballXPositions[1] >> 16);

                    if (((cameraMatrices[index][2][2] ^ ballXPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][2][2] = -((int) ((long) ((-cameraMatrices[index][2][2]))
                                * ballXPositions[2] >> 16));
                    else
                        cameraMatrices[index][2][2] = (int) ((long) cameraMatrices[index][2][2]
                                * ballXPositions[2] >> 16);

                    // Row 0 is the cross product of rows 1 and 2.
                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][0] = (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][2] >> 16);

                    // Each of the two products is shifted on its own before the subtraction, so
                    // rounding happens per term. The result is [1][1]*[2][2] - [1][2]*[2][1].
                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] -= -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][0] -= (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][1] = (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] -= -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][1] -= (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] = -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][2] = (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] -= -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][2] -= (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][3][0] ^ ballXPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][3][0] = -((int) ((long) ((-cameraMatrices[index][3][0]))
                                * ballXPositions[0] >> 16));
                    else
                        cameraMatrices[index][3][0] = (int) ((long) cameraMatrices[index][3][0]
                                * ballXPositions[0] >> 16);

                    if (((cameraMatrices[index][3][1] ^ ballXPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][3][1] = -((int) ((long) ((-cameraMatrices[index][3][1]))
                                * ballXPositions[1] >> 16));
                    else
                        cameraMatrices[index][3][1] = (int) ((long) cameraMatrices[index][3][1]
                                * ballXPositions[1] >> 16);

                    if (((cameraMatrices[index][3][2] ^ ballXPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][3][2] = -((int) ((long) ((-cameraMatrices[index][3][2]))
                                * ballXPositions[2] >> 16));
                    else
                        cameraMatrices[index][3][2] = (int) ((long) cameraMatrices[index][3][2]
                                * ballXPositions[2] >> 16);
                    break;
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18:
                    // For these indices, all four rows are scaled by ballYPositions, including row
                    // 0, and no row is rebuilt. Row 0 stays a scaled copy of the loaded row.
                    if (((cameraMatrices[index][0][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] = -((int) ((long) ((-cameraMatrices[index][0][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][0][0] = (int) ((long) cameraMatrices[index][0][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][0][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] = -((int) ((long) ((-cameraMatrices[index][0][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][0][1] = (int) ((long) cameraMatrices[index][0][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][0][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] = -((int) ((long) ((-cameraMatrices[index][0][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][0][2] = (int) ((long) cameraMatrices[index][0][2]
                                * ballYPositions[2] >> 16);

                    if (((cameraMatrices[index][1][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][1][0] = -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][1][0] = (int) ((long) cameraMatrices[index][1][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][1][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][1][1] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][1][1] = (int) ((long) cameraMatrices[index][1][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][1][2] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][1][2] = (int) ((long) cameraMatrices[index][1][2]
                                * ballYPositions[2] >> 16);

                    if (((cameraMatrices[index][2][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][2][0] = -((int) ((long) ((-cameraMatrices[index][2][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][2][0] = (int) ((long) cameraMatrices[index][2][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][2][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][2][1] = -((int) ((long) ((-cameraMatrices[index][2][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][2][1] = (int) ((long) cameraMatrices[index][2][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][2][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][2][2] = -((int) ((long) ((-cameraMatrices[index][2][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][2][2] = (int) ((long) cameraMatrices[index][2][2]
                                * ballYPositions[2] >> 16);

                    if (((cameraMatrices[index][3][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][3][0] = -((int) ((long) ((-cameraMatrices[index][3][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][3][0] = (int) ((long) cameraMatrices[index][3][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][3][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][3][1] = -((int) ((long) ((-cameraMatrices[index][3][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][3][1] = (int) ((long) cameraMatrices[index][3][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][3][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][3][2] = -((int) ((long) ((-cameraMatrices[index][3][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][3][2] = (int) ((long) cameraMatrices[index][3][2]
                                * ballYPositions[2] >> 16);
                    break;
                case 11:
                case 13:
                case 14:
                case 16:
                    // This case works like the ballXPositions case but uses cornerVelX: rows 1 to
                    // 3 are scaled, then row 0 is rebuilt from rows 1 and 2.
                    if (((cameraMatrices[index][1][0] ^ cornerVelX[0]) & 0x8000000) != 0)
                        cameraMatrices[index][1][0] = -((int) ((long) ((-cameraMatrices[index][1][0])) * cornerVelX[0] >> 16));
                    else
                        cameraMatrices[index][1][0] = (int) ((long) cameraMatrices[index][1][0] * cornerVelX[0] >> 16);

                    if (((cameraMatrices[index][1][1] ^ cornerVelX[1]) & 0x8000000) != 0)
                        cameraMatrices[index][1][1] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cornerVelX[1] >> 16));
                    else
                        cameraMatrices[index][1][1] = (int) ((long) cameraMatrices[index][1][1]
                                * cornerVelX[1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cornerVelX[2]) & 0x8000000) != 0)
                        cameraMatrices[index][1][2] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cornerVelX[2] >> 16));
                    else
                        cameraMatrices[index][1][2] = (int) ((long) cameraMatrices[index][1][2]
                                * cornerVelX[2] >> 16);

                    if (((cameraMatrices[index][2][0] ^ cornerVelX[0]) & 0x8000000) != 0)
                        cameraMatrices[index][2][0] = -((int) ((long) ((-cameraMatrices[index][2][0]))
                                * cornerVelX[0] >> 16));
                    else
                        cameraMatrices[index][2][0] = (int) ((long) cameraMatrices[index][2][0]
                                * cornerVelX[0] >> 16);

                    if (((cameraMatrices[index][2][1] ^ cornerVelX[1]) & 0x8000000) != 0)
                        cameraMatrices[index][2][1] = -((int) ((long) ((-cameraMatrices[index][2][1]))
                                * cornerVelX[1] >> 16));
                    else
                        cameraMatrices[index][2][1] = (int) ((long) cameraMatrices[index][2][1]
                                * cornerVelX[1] >> 16);

                    if (((cameraMatrices[index][2][2] ^ cornerVelX[2]) & 0x8000000) != 0)
                        cameraMatrices[index][2][2] = -((int) ((long) ((-cameraMatrices[index][2][2]))
                                * cornerVelX[2] >> 16));
                    else
                        cameraMatrices[index][2][2] = (int) ((long) cameraMatrices[index][2][2]
                                * cornerVelX[2] >> 16);

                    // Row 0 is the cross product of rows 1 and 2.
                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][0] = (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] -= -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][0] -= (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][1] = (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] -= -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][1] -= (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] = -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][2] = (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] -= -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][2] -= (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][3][0] ^ cornerVelX[0]) & 0x8000000) != 0)
                        cameraMatrices[index][3][0] = -((int) ((long) ((-cameraMatrices[index][3][0])) * cornerVelX[0] >> 16));
                    else
                        cameraMatrices[index][3][0] = (int) ((long) cameraMatrices[index][3][0] * cornerVelX[0] >> 16);

                    if (((cameraMatrices[index][3][1] ^ cornerVelX[1]) & 0x8000000) != 0)
                        cameraMatrices[index][3][1] = -((int) ((long) ((-cameraMatrices[index][3][1]))
                                * cornerVelX[1] >> 16));
                    else
                        cameraMatrices[index][3][1] = (int) ((long) cameraMatrices[index][3][1]
                                * cornerVelX[1] >> 16);

                    if (((cameraMatrices[index][3][2] ^ cornerVelX[2]) & 0x8000000) != 0) {
                        cameraMatrices[index][3][2] = -((int) ((long) ((-cameraMatrices[index][3][2]))
                                * cornerVelX[2] >> 16));
                        // Both branches end the case, so this break returns from the negated path
                        // only.
                        break;
                    }

                    cameraMatrices[index][3][2] = (int) ((long) cameraMatrices[index][3][2] * cornerVelX[2] >> 16);
                    break;
                // Indices not listed, namely 0 to 3, 5, 15 and any above 19, keep the loaded
                // matrix unscaled.
                default:
                    break;
            }
        }

    }

    /**
     * Switches the view to one entry of cameraMatrices. It rebuilds the view and projection,
     * refreshes the normalized camera rows and recomputes face colours for the active balls.
     */
    public final void setActiveCamera(int camera) {
        // Nothing is recomputed when the requested index equals activeIndex.
        if (activeIndex != camera) {
            activeIndex = camera;
            setFrame(camera);
            currentMatrices = cameraMatrices[camera];
            // cameraMatrices is indexed by camera. offsetsX, offsetsY and cameraScales are indexed
            // by the record that camera was built from.
            int dataIndex = cameraBinIds[camera];
            Matrix.lookAt(pocketCenters, currentMatrices[3],
                    currentMatrices[0], currentMatrices[1], currentMatrices[2]);
            Matrix.perspective(pocketDepths, offsetsX[dataIndex], offsetsY[dataIndex], cameraScales[dataIndex], 0xc000);
            Matrix.multiply(pocketCenters, pocketDepths, currentMatrices[3]);
            // Camera 0 takes cueRotation from row 1 and places the viewport at baseY. Every other
            // camera uses row 2 and a viewport at the top.
            if (camera == 0) {
                Vec2Math.normalize(cueRotation, currentMatrices[1]);
                Matrix.setViewport(0, baseY, screenWidth, screenHeight);
            } else {
                Vec2Math.normalize(cueRotation, currentMatrices[2]);
                Matrix.setViewport(0, 0, screenWidth, screenHeight);
            }

            // cueRotation and ballCounts are both refreshed before the ball loop, so
            // computeFaceColor runs after them.
            Vec2Math.normalize(ballCounts, cameraMatrices[camera][0]);

            // 1 << ball is an int shift, so only balls 0 to 31 map to distinct bits of
            // activeBalls.
            for (int ball = 0; ball < PoolGame.ballCount; ++ball) {
                if ((PoolGame.activeBalls & 1 << ball) != 0 && PoolGame.isAfterBreak(ball)) {
                    computeFaceColor(ball);
                }
            }

        }
    }

    // Returns the closest active ball lying within about 45 degrees of the given direction.
    public static final int findNearestPoint(int from, int[] direction, boolean reverse) {
        // If no other active ball falls inside the cone, the result is from itself.
        int bestDistance = Integer.MAX_VALUE;
        int nearest = from;

        for (int ball = 0; ball < PoolGame.ballCount; ++ball) {
            if ((PoolGame.activeBalls & 1 << ball) != 0 && ball != from) {
                // ballVYs is shared static scratch and is overwritten on every iteration.
                ballVYs[0] = PoolGame.ballPos[ball][0] - PoolGame.ballPos[from][0];
                ballVYs[1] = PoolGame.ballPos[ball][1] - PoolGame.ballPos[from][1];
                // ballVYs is normalized in place, and the value returned is what gets compared as
                // the distance.
                int distance = Vec2Math.normalize(ballVYs, ballVYs);
                int dot;
                if (((ballVYs[0] ^ direction[0]) & 0x8000000) != 0) {
                    dot = -((int) ((long) (-ballVYs[0]) * direction[0] >> 16));
                } else {
                    dot = (int) ((long) ballVYs[0] * direction[0] >> 16);
                }

                int dotY;
                if (((ballVYs[1] ^ direction[1]) & 0x8000000) != 0) {
                    dotY = -((int) ((long) (-ballVYs[1]) * direction[1] >> 16));
                } else {
                    dotY = (int) ((long) ballVYs[1] * direction[1] >> 16);
                }

                dot += dotY;
                // With reverse set, the cone points opposite to direction.
                if (reverse) {
                    dot = -dot;
                }

                // 46341 is about 0.70711 times 65536, the cosine of 45 degrees in 16.16. The cone
                // only means 45 degrees when direction has unit length. Because the distance test
                // is strict, the lower ball index wins a tie.
                if (dot >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    nearest = ball;
                }
            }
        }

        return nearest;
    }

    /**
     * Both arrays are outputs. direction always ends normalized. target is either the anchor or
     * whatever resolveSegment writes.
     */
    public static final void computeDirection(int[] target, int[] direction) {
        direction[0] = axisEnd[0] - aimOrigin[0];
        direction[1] = axisEnd[1] - aimOrigin[1];
        Vec2Math.normalize(direction, direction);
        // dotX and dotY first hold the bit test and are then overwritten with the product.
        int dotX = (direction[0] ^ cueTable[0]) & 0x8000000;
        if (dotX != 0) {
            dotX = -((int) ((long) (-direction[0]) * cueTable[0] >> 16));
        } else {
            dotX = (int) ((long) direction[0] * cueTable[0] >> 16);
        }

        int dotY = (direction[1] ^ cueTable[1]) & 0x8000000;
        if (dotY != 0) {
            dotY = -((int) ((long) (-direction[1]) * cueTable[1] >> 16));
        } else {
            dotY = (int) ((long) direction[1] * cueTable[1] >> 16);
        }

        // 16384 is 0.25 in 16.16, about 75.5 degrees between unit vectors. When axisFlag is -1 or
        // the aim lies that far or farther from cueTable, the result falls back to the anchor.
        if (axisFlag == -1 || (dotX + dotY) <= 16384) {
            // The fallback aims from ball 0 toward anchor and discards the aimOrigin-to-axisEnd
            // direction.
            direction[0] = anchor[0] - PoolGame.ballPos[0][0];
            direction[1] = anchor[1] - PoolGame.ballPos[0][1];
            Vec2Math.normalize(direction, direction);
            target[0] = anchor[0];
            target[1] = anchor[1];
        } else {
            Geometry.resolveSegment(target, aimOrigin, direction);
        }

    }

}
