public final class GameScreen extends BaseScreen {
    private static int currentIndex;
    private static byte[][] pageBytes;
    private static int[][][] cachedFrames;
    private static int[][][] cachedAltFrames;
    private static byte[] decodeBuffer;
    private static boolean[] useAltPalette;
    private static byte[] byteTable;
    private static int[] intTable;
    static Sprite[] sprites;
    private static int[] scratchBuffer;
    static short[][] shortTables;
    static int pageIndex;
    static int baseSpeed;
    private static int altHorizonCol;
    private static int fogStart;
    static int patternCount;
    private static int edgeCount;
    static boolean autoPlay;
    private static int cameraIndex;
    private static int[] animFrames = new int[8];
    private static int[] animValues = new int[8];
    private static int[] animTargets = new int[8];
    private static int cmdState;
    private static int cmdArg;
    private static byte[] byteMap;
    private static short[][][] commands;
    private static int[] rowOffsets;
    private static byte[] envTypes;
    private static short[] envValues;
    private static short[] patternCells;
    static int[] rowCounts;
    static int[] colCounts;
    static int[] rowStarts;
    static int[] colStarts;
    static int[] colEnds;
    private static int[] gridSizes;
    static short[] entryCounts;
    static Racer[][] actorGrid;
    private static int[] actorStarts;
    private static int[] actorSlots;
    private static int[] actorRanks;
    private static int[] actorWeights;
    static Racer player;
    private static int[][] faceTable;
    private static int finishAnimScaleL = 0;
    static int bankMode;
    static int bufferSize = 512;
    private static boolean jumpPressed;

    private static void renderScene() {
        int segIdx = 0;
        int bank = 0;
        int trackVar = 0;
        // This is a tenth of the horizontal spread between the centre of segment 3 and the centre
        // of segment 0. For example, 500 and 100 give 40. It is refreshed on every call, before
        // any drawing.
        finishAnimScaleL = (colCounts[3] - colCounts[0]) / 10;
        Racer first = null;
        Racer second = null;
        // Segments are walked from index 3 down to 0, so whatever a lower index draws is painted
        // over what a higher index drew earlier in the frame.
        for (int seg = 3; seg >= 0; seg--) {
            int segKind = rowCounts[seg];
            int centerX = colCounts[seg];
            int farRow = rowStarts[seg];
            int nearRow = colStarts[seg];
            int scaleF = gridSizes[seg];

            int depthRatio;
            // Rows at or before fogStart get no blend at all. The same depthRatio also tints the
            // colour commands further down.
            if (farRow > fogStart) {
                // The subtraction binds before the shift, so this is ((farRow - fogStart) << 8) /
                // (4096 - fogStart). It gives 0..256 for rows between fogStart and 4096. For
                // example, fogStart 2048 and farRow 3072 give (1024 << 8) / 2048 = 128, a half
                // blend toward altHorizonCol.
                depthRatio = (farRow - fogStart << 8) / (4096 - fogStart);
            } else {
                depthRatio = 0;
            }
            int fillColor = 0xbbbdc5;
            if (depthRatio > 0) {
                fillColor = blendColor(altHorizonCol, fillColor, depthRatio);
            }

            // Road surface: drawn as two triangles per segment
            if (segKind == 0 && farRow > 10) {
                int leftX = actorSlots[seg];
                int rightX = leftX + actorWeights[seg];
                int y = actorRanks[seg];

                int farLeft = colCounts[seg] - patternCount;
                int farRight = colCounts[seg] + patternCount;

                int thickness;
                // A zero sum would make the division on the next line throw, so it is forced to 1.
                if ((thickness = Renderer.toInt(colEnds[seg] * 30) + rowStarts[seg]) == 0) {
                    thickness = 1;
                }

                // This is a fixed-point projection factor. Multiplying a world coordinate by it
                // and converting back with toInt gives a screen offset from GameConfig.x or
                // baseSpeed.
                int parallaxRatio = Renderer.toFixed(pageIndex) / thickness;

                int projRowLeft = GameConfig.x + Renderer.toInt(farLeft * parallaxRatio);
                int projRowRight = GameConfig.x + Renderer.toInt(farRight * parallaxRatio);

                int projColBottom = baseSpeed - Renderer.toInt(colStarts[seg] * parallaxRatio);
                Renderer.canvas.setColor(fillColor);
                // The two triangles share the corner (leftX, y) and together cover the quad
                // between the near edge and the projected far edge.
                Renderer.canvas.fillTriangle(leftX, y, projRowLeft, projColBottom, projRowRight, projColBottom);
                Renderer.canvas.fillTriangle(leftX, y, projRowRight, projColBottom, rightX, y);
            }

            // strips listed in faceTable for this segment kind, drawn towards the next segment
            for (int u = 0; u < 22; u++) {
                // Only rows of faceTable whose first column equals this segment's kind are drawn.
                // The loop bound of 22 is the number of rows it reads.
                if (faceTable[u][0] != segKind) continue;

                int touchX = faceTable[u][1];
                int touchY = faceTable[u][2];
                int touchW = faceTable[u][3];
                // Column 3 feeds both the strip width and the lookahead distance.
                int lookaheadX = faceTable[u][3];
                int rightOffset = faceTable[u][4];
                int adjColor = fillColor;
                int thisSegKind = rowStarts[seg];
                int nextFarRow = colStarts[seg];
                int heightSpan = seg + 1;
                // Strips are interpolated toward segment seg + 1, so segment 3 draws none.
                if (heightSpan < 4) {
                    int segLen = thisSegKind + shiftFixed(Renderer.toFixed(touchY) / 1024, 12, 10);
                    int segLen1 = thisSegKind + shiftFixed(Renderer.toFixed(touchY + lookaheadX) / 1024, 12, 10);
                    int segLen2 = thisSegKind + shiftFixed(Renderer.toFixed(touchY + lookaheadX - rightOffset) / 1024, 12, 10);
                    // A zero depth sum here would divide by zero on the next lines, so the whole
                    // strip is skipped.
                    if (segLen != 0 && segLen1 != 0 && segLen2 != 0) {
                        int nearCol = Renderer.toFixed(pageIndex) / segLen;
                        int nearCol1 = Renderer.toFixed(pageIndex) / segLen1;
                        int nearCol2 = Renderer.toFixed(pageIndex) / segLen2;
                        // A projection factor of zero or below would flip or collapse the strip on
                        // screen, so it is only drawn when all three are positive.
                        if (nearCol > 0 && nearCol1 > 0 && nearCol2 > 0) {
                            // The centre is interpolated linearly between this segment and the
                            // next, by how far segLen lies between their rowStarts.
                            int nearLeft = touchX + (colCounts[heightSpan] - centerX) * (segLen - thisSegKind) / (rowStarts[heightSpan] - thisSegKind) + centerX;
                            int nearRight = nearLeft + touchW;
                            int midLeft = touchX + (colCounts[heightSpan] - centerX) * (segLen1 - thisSegKind) / (rowStarts[heightSpan] - thisSegKind) + centerX;
                            int midRight = midLeft + touchW;
                            int nearInnerLeft = nearLeft + rightOffset;
                            int nearInnerRight = nearRight - rightOffset;
                            int farLeftX = touchX + rightOffset + (colCounts[heightSpan] - centerX) * (segLen2 - thisSegKind) / (rowStarts[heightSpan] - thisSegKind) + centerX;
                            int farRightX = farLeftX + touchW - (rightOffset << 1);
                            int baseRow = nextFarRow;
                            int sxNearLeft = GameConfig.x + Renderer.toInt(nearLeft * nearCol);
                            int sxNearRight = GameConfig.x + Renderer.toInt(nearRight * nearCol);
                            int sxMidLeft = GameConfig.x + Renderer.toInt(midLeft * nearCol1);
                            int sxMidRight = GameConfig.x + Renderer.toInt(midRight * nearCol1);
                            int sxInnerLeft = GameConfig.x + Renderer.toInt(nearInnerLeft * nearCol);
                            int sxInnerRight = GameConfig.x + Renderer.toInt(nearInnerRight * nearCol);
                            int sxFarLeft = GameConfig.x + Renderer.toInt(farLeftX * nearCol2);
                            int sxFarRight = GameConfig.x + Renderer.toInt(farRightX * nearCol2);
                            int syNear = baseSpeed - Renderer.toInt(baseRow * nearCol);
                            int syMid = baseSpeed - Renderer.toInt(baseRow * nearCol1);
                            int syFar = baseSpeed - Renderer.toInt(baseRow * nearCol2);
                            Renderer.setFillColor(adjColor);
                            // The four triangles form the left and right walls of the strip, from
                            // the near edge through the middle to the far edge. The line closes
                            // the middle edge.
                            Renderer.fillTriangle(sxNearLeft, syNear, sxInnerLeft, syNear, sxMidLeft, syMid);
                            Renderer.fillTriangle(sxInnerRight, syNear, sxNearRight, syNear, sxMidRight, syMid);
                            Renderer.fillTriangle(sxInnerLeft, syNear, sxMidLeft, syMid, sxFarLeft, syFar);
                            Renderer.fillTriangle(sxInnerRight, syNear, sxFarRight, syFar, sxMidRight, syMid);
                            Renderer.drawLine(sxMidLeft, syMid, sxMidRight, syMid);
                        }
                    }
                }
            }

            for (int v = 0; v < edgeCount; v++) {
                short cellVal;
                // Each segment kind owns edgeCount consecutive cells in patternCells. A cell of 0
                // means empty and is skipped.
                if ((cellVal = patternCells[segKind * edgeCount + v]) != 0) {
                    if (farRow > 25) {
                        // The top four bits select the cell type: 12288 is a command list and 4096
                        // is a sprite. Bit 2048 mirrors horizontally, and the low byte picks the
                        // command list.
                        int cmdType = cellVal & 61440;
                        if (cmdType == 12288 && seg <= 4) {
                            int flipX = (cellVal & 2048) != 0 ? 1 : 0;
                            int cmdLen = cellVal & 255;
                            int cmdColor = 0;
                            // byteMap holds how many commands each list contains.
                            for (int cmdIdx = 0; cmdIdx < byteMap[cmdLen]; cmdIdx++) {
                                short[] cmd;
                                if ((cmd = commands[cmdLen][cmdIdx])[0] == 0) {
                                    // colour command
                                    cmdColor = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                                    if (depthRatio != 0) {
                                        cmdColor = blendColor(altHorizonCol, cmdColor, depthRatio);
                                    }
                                } else if (cmd[0] == 1) {
                                    // rectangle
                                    int x1;
                                    int x2;
                                    // In the mirrored case x1 and x2 are computed leftward from
                                    // the centre, so left and right swap roles.
                                    if (flipX != 0) {
                                        x1 = centerX - cmd[1];
                                        x2 = x1 - cmd[3];
                                    } else {
                                        x2 = centerX + cmd[1];
                                        x1 = x2 + cmd[3];
                                    }
                                    int y1 = cmd[2] + nearRow;
                                    int y2 = y1 + cmd[4];
                                    int left = GameConfig.x + Renderer.toInt(x2 * scaleF);
                                    int right = GameConfig.x + Renderer.toInt(x1 * scaleF);
                                    int top = baseSpeed - Renderer.toInt(y2 * scaleF);
                                    int bottom = baseSpeed - Renderer.toInt(y1 * scaleF);
                                    Renderer.setFillColor(cmdColor);
                                    drawClipped(left, top, right - left, bottom - top);
                                } else if (cmd[0] == 7) {
                                    // two-coloured triangle
                                    boolean flagFlip = flipX != 0;
                                    // The top two bits of each y field choose a segment offset for
                                    // that vertex, so one shape can span several segments. There
                                    // is no mask here, so a set sign bit in the short gives a
                                    // negative offset.
                                    int colOff1 = (cmd[2] >> 14);
                                    int colOff2 = (cmd[4] >> 14);
                                    int colOff3 = (cmd[6] >> 14);
                                    int t2 = seg + colOff1;
                                    int t3 = seg + colOff2;
                                    int t4 = seg + colOff3;
                                    // The centre interpolation below reads index t + 1, and
                                    // vertices past segment 3 are not drawn.
                                    if (t2 >= 4 || t3 >= 4 || t4 >= 4) {
                                        continue;
                                    }
                                    int scale1 = gridSizes[t2];
                                    int scale2 = gridSizes[t3];
                                    int scale3 = gridSizes[t4];
                                    int centerX1 = colCounts[t2];
                                    int centerX2 = colCounts[t3];
                                    int centerX3 = colCounts[t4];
                                    int farVal1 = colStarts[t2];
                                    int farVal2 = colStarts[t3];
                                    int farVal3 = colStarts[t4];
                                    // When a segment's scale differs from actorStarts, its centre
                                    // is moved proportionally toward the next segment's centre,
                                    // according to the depth recovered from scale / pageIndex.
                                    if (scale1 != actorStarts[t2]) {
                                        int t5x = Renderer.toInt(scale1 / pageIndex);
                                        centerX1 = colCounts[t2] + (colCounts[t2 + 1] - colCounts[t2]) * (t5x - rowStarts[t2]) / (rowStarts[t2 + 1] - rowStarts[t2]);
                                    }
                                    if (scale2 != actorStarts[t3]) {
                                        int t6 = Renderer.toInt(scale2 / pageIndex);
                                        centerX2 = colCounts[t3] + (colCounts[t3 + 1] - colCounts[t3]) * (t6 - rowStarts[t3]) / (rowStarts[t3 + 1] - rowStarts[t3]);
                                    }
                                    if (scale3 != actorStarts[t4]) {
                                        int t7 = Renderer.toInt(scale3 / pageIndex);
                                        centerX3 = colCounts[t4] + (colCounts[t4 + 1] - colCounts[t4]) * (t7 - rowStarts[t4]) / (rowStarts[t4 + 1] - rowStarts[t4]);
                                    }
                                    // A zero scale is tested only after the interpolation, because
                                    // those divisions use pageIndex and not the scale.
                                    if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
                                        continue;
                                    }
                                    // The low 13 bits are the vertical offset above the segment's
                                    // base row.
                                    int p1Row = farVal1 + (cmd[2] & 8191);
                                    int p2Row = farVal2 + (cmd[4] & 8191);
                                    int p3Row = farVal3 + (cmd[6] & 8191);
                                    int px1, px2, px3;
                                    if (flagFlip) {
                                        px1 = centerX1 - cmd[1];
                                        px2 = centerX2 - cmd[3];
                                        px3 = centerX3 - cmd[5];
                                    } else {
                                        px1 = centerX1 + cmd[1];
                                        px2 = centerX2 + cmd[3];
                                        px3 = centerX3 + cmd[5];
                                    }
                                    int sx1 = GameConfig.x + Renderer.toInt(px1 * scale1);
                                    int sx2 = GameConfig.x + Renderer.toInt(px2 * scale2);
                                    int sx3 = GameConfig.x + Renderer.toInt(px3 * scale3);
                                    int sy1 = baseSpeed - Renderer.toInt(p1Row * scale1);
                                    int sy2 = baseSpeed - Renderer.toInt(p2Row * scale2);
                                    int sy3 = baseSpeed - Renderer.toInt(p3Row * scale3);
                                    int colA = cmd[9] + (cmd[8] << 8) + (cmd[7] << 16);
                                    int colB = cmd[12] + (cmd[11] << 8) + (cmd[10] << 16);
                                    // The triangle is split at one third and two thirds along both
                                    // edges from vertex 1. For example, with sx1 = 0 and sx2 = 30,
                                    // m1x is 10 and pm1x is 20. The tip and the far end use colA,
                                    // and the middle band uses colB.
                                    int pm1x = sx1 + 2 * (sx2 - sx1) / 3;
                                    int pm2x = sx1 + 2 * (sx3 - sx1) / 3;
                                    int pm1y = sy1 + 2 * (sy2 - sy1) / 3;
                                    int pm2y = sy1 + 2 * (sy3 - sy1) / 3;
                                    int m1x = sx1 + (sx2 - sx1) / 3;
                                    int m2x = sx1 + (sx3 - sx1) / 3;
                                    int m1y = sy1 + (sy2 - sy1) / 3;
                                    int m2y = sy1 + (sy3 - sy1) / 3;
                                    Renderer.setFillColor(colA);
                                    Renderer.fillTriangle(sx1, sy1, m1x, m1y, m2x, m2y);
                                    Renderer.setFillColor(colB);
                                    Renderer.fillTriangle(m1x, m1y, m2x, m2y, pm1x, pm1y);
                                    Renderer.fillTriangle(m2x, m2y, pm1x, pm1y, pm2x, pm2y);
                                    Renderer.setFillColor(colA);
                                    Renderer.fillTriangle(pm1x, pm1y, sx2, sy2, sx3, sy3);
                                    Renderer.fillTriangle(pm1x, pm1y, pm2x, pm2y, sx3, sy3);
                                } else if (cmd[0] == 2) {
                                    // single-coloured triangle
                                    boolean flagFlipColor = flipX != 0;
                                    int colOff1 = (cmd[2] >> 14);
                                    int colOff2 = (cmd[4] >> 14);
                                    int colOff3 = (cmd[6] >> 14);
                                    int t2 = seg + colOff1;
                                    int t3 = seg + colOff2;
                                    int t4 = seg + colOff3;
                                    if (t2 >= 4 || t3 >= 4 || t4 >= 4) {
                                        continue;
                                    }
                                    int scale1 = gridSizes[t2];
                                    int scale2 = gridSizes[t3];
                                    int scale3 = gridSizes[t4];
                                    int centerX1 = colCounts[t2];
                                    int centerX2 = colCounts[t3];
                                    int centerX3 = colCounts[t4];
                                    int farVal1 = colStarts[t2];
                                    int farVal2 = colStarts[t3];
                                    int farVal3 = colStarts[t4];
                                    if (scale1 != actorStarts[t2]) {
                                        int t5x = Renderer.toInt(scale1 / pageIndex);
                                        centerX1 = colCounts[t2] + (colCounts[t2 + 1] - colCounts[t2]) * (t5x - rowStarts[t2]) / (rowStarts[t2 + 1] - rowStarts[t2]);
                                    }
                                    if (scale2 != actorStarts[t3]) {
                                        int t6 = Renderer.toInt(scale2 / pageIndex);
                                        centerX2 = colCounts[t3] + (colCounts[t3 + 1] - colCounts[t3]) * (t6 - rowStarts[t3]) / (rowStarts[t3 + 1] - rowStarts[t3]);
                                    }
                                    if (scale3 != actorStarts[t4]) {
                                        int t7 = Renderer.toInt(scale3 / pageIndex);
                                        centerX3 = colCounts[t4] + (colCounts[t4 + 1] - colCounts[t4]) * (t7 - rowStarts[t4]) / (rowStarts[t4 + 1] - rowStarts[t4]);
                                    }
                                    if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
                                        continue;
                                    }
                                    int p1Row = farVal1 + (cmd[2] & 8191);
                                    int p2Row = farVal2 + (cmd[4] & 8191);
                                    int p3Row = farVal3 + (cmd[6] & 8191);
                                    int cx1, cx2, cx3;
                                    if (flagFlipColor) {
                                        cx1 = centerX1 - cmd[1];
                                        cx2 = centerX2 - cmd[3];
                                        cx3 = centerX3 - cmd[5];
                                    } else {
                                        cx1 = centerX1 + cmd[1];
                                        cx2 = centerX2 + cmd[3];
                                        cx3 = centerX3 + cmd[5];
                                    }
                                    int sx1 = GameConfig.x + Renderer.toInt(cx1 * scale1);
                                    int sx2 = GameConfig.x + Renderer.toInt(cx2 * scale2);
                                    int sx3 = GameConfig.x + Renderer.toInt(cx3 * scale3);
                                    int sy1 = baseSpeed - Renderer.toInt(p1Row * scale1);
                                    int sy2 = baseSpeed - Renderer.toInt(p2Row * scale2);
                                    int sy3 = baseSpeed - Renderer.toInt(p3Row * scale3);
                                    Renderer.setFillColor(cmdColor);
                                    Renderer.fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                                } else if (cmd[0] == 3) {
                                    // line
                                    int colOff1 = (cmd[2] >> 14);
                                    int colOff2 = (cmd[4] >> 14);
                                    int t2 = seg + colOff1;
                                    int t3 = seg + colOff2;
                                    // Lines allow an index up to 4 and interpolate only below 3,
                                    // unlike the triangle commands.
                                    if (t2 > 4 || t3 > 4) {
                                        continue;
                                    }
                                    int scale1 = gridSizes[t2];
                                    int scale2 = gridSizes[t3];
                                    int centerX1 = colCounts[t2];
                                    int centerX2 = colCounts[t3];
                                    int farVal1 = colStarts[t2];
                                    int farVal2 = colStarts[t3];
                                    if (scale1 != actorStarts[t2] && t2 < 3) {
                                        int t5x = Renderer.toInt(scale1 / pageIndex);
                                        centerX1 = colCounts[t2] + (colCounts[t2 + 1] - colCounts[t2]) * (t5x - rowStarts[t2]) / (rowStarts[t2 + 1] - rowStarts[t2]);
                                    }
                                    if (scale2 != actorStarts[t3] && t3 < 3) {
                                        int t6 = Renderer.toInt(scale2 / pageIndex);
                                        centerX2 = colCounts[t3] + (colCounts[t3 + 1] - colCounts[t3]) * (t6 - rowStarts[t3]) / (rowStarts[t3 + 1] - rowStarts[t3]);
                                    }
                                    if (scale1 == 0 || scale2 == 0) {
                                        continue;
                                    }
                                    int p1Row = farVal1 + (cmd[2] & 8191);
                                    int p2Row = farVal2 + (cmd[4] & 8191);
                                    int line1x;
                                    int line2x;
                                    if (flipX != 0) {
                                        line1x = centerX1 - cmd[1];
                                        line2x = centerX2 - cmd[3];
                                    } else {
                                        line1x = centerX1 + cmd[1];
                                        line2x = centerX2 + cmd[3];
                                    }
                                    int screenX1 = GameConfig.x + Renderer.toInt(line1x * scale1);
                                    int screenX2 = GameConfig.x + Renderer.toInt(line2x * scale2);
                                    int screenY1 = baseSpeed - Renderer.toInt(p1Row * scale1);
                                    int screenY2 = baseSpeed - Renderer.toInt(p2Row * scale2);
                                    Renderer.canvas.setColor(cmdColor);
                                    Renderer.canvas.drawLine(screenX1, screenY1, screenX2, screenY2);
                                } else {
                                    if (cmd[0] == 5) {
                                        // selects texture, palette bank and mirroring for following textured quads
                                        segIdx = cmd[1] & 255;
                                        int bankA = cmd[1] >> 8 & 3;
                                        int bankB = cmd[1] >> 10 & 3;
                                        trackVar = cmd[1] >> 12 & 15;
                                        // Two bank choices are packed into cmd[1], and bankMode
                                        // picks which of them applies.
                                        bank = bankMode == 1 ? bankB : bankA;
                                        continue;
                                    }
                                    if (cmd[0] != 6) {
                                        continue;
                                    }
                                    // cmd[9] is the share of the four segments, in percent, where
                                    // the quad is drawn. For example, 50 allows only seg 0 and 1,
                                    // because seg must be below 2.
                                    if (seg >= 4 * cmd[9] / 100) {
                                        continue;
                                    }
                                    // textured quad
                                    boolean flagFlip2 = (cellVal & 2048) != 0;
                                    // These fields are masked to two bits, so the offset is always
                                    // 0..3.
                                    int colOff1 = (cmd[2] >> 14 & 3);
                                    int colOff2 = (cmd[4] >> 14 & 3);
                                    int colOff3 = (cmd[6] >> 14 & 3);
                                    int colOff4 = (cmd[8] >> 14 & 3);
                                    int t2 = seg + colOff1;
                                    int t3 = seg + colOff2;
                                    int t4 = seg + colOff3;
                                    int t5x = seg + colOff4;
                                    if (t2 >= 4 || t3 >= 4 || t4 >= 4 || t5x >= 4) {
                                        continue;
                                    }
                                    int scale1 = gridSizes[t2];
                                    int scale2 = gridSizes[t3];
                                    int scale3 = gridSizes[t4];
                                    int scale4 = gridSizes[t5x];
                                    if (scale1 == 0 || scale2 == 0 || scale3 == 0 || scale4 == 0) {
                                        continue;
                                    }
                                    // The low 14 bits hold a signed row. For example, 16383
                                    // becomes -1 and 8191 stays 8191.
                                    int p1Row = cmd[2] & 16383;
                                    if (p1Row > 8191) p1Row -= 16384;
                                    int p2Row = cmd[4] & 16383;
                                    if (p2Row > 8191) p2Row -= 16384;
                                    int p3Row = cmd[6] & 16383;
                                    if (p3Row > 8191) p3Row -= 16384;
                                    int p4Row = cmd[8] & 16383;
                                    if (p4Row > 8191) p4Row -= 16384;
                                    int p1x = cmd[1];
                                    int p2x = cmd[3];
                                    if (cmd[0] == 6) {
                                        // Mirroring, by either the cell flag or trackVar 1, swaps
                                        // the left and right corners and negates their x, so the
                                        // quad stays ordered left to right. The XOR swaps work
                                        // because each pair is two distinct variables.
                                        if (flagFlip2 || trackVar == 1) {
                                            int tw = p1x ^ p2x;
                                            p2x = p2x ^ tw;
                                            p1x = tw ^ p2x;
                                            p1x = -p1x;
                                            p2x = -p2x;

                                            tw = p1Row ^ p2Row;
                                            p2Row = p2Row ^ tw;
                                            p1Row = tw ^ p2Row;

                                            tw = p3Row ^ p4Row;
                                            p4Row = p4Row ^ tw;
                                            p3Row = tw ^ p4Row;

                                            tw = scale1 ^ scale2;
                                            scale2 = scale2 ^ tw;
                                            scale1 = tw ^ scale2;

                                            tw = scale3 ^ scale4;
                                            scale4 = scale4 ^ tw;
                                            scale3 = tw ^ scale4;

                                            tw = t2 ^ t3;
                                            t3 = t3 ^ tw;
                                            t2 = tw ^ t3;

                                            tw = t4 ^ t5x;
                                            t5x = t5x ^ tw;
                                            t4 = tw ^ t5x;
                                        }
                                    }

                                    int colW1 = p1x + colCounts[t2];
                                    int colW2 = p2x + colCounts[t3];
                                    int rowW1 = p1Row + colStarts[t2];
                                    int rowW2 = p2Row + colStarts[t3];
                                    int rowW3 = p3Row + colStarts[t4];
                                    int rowW4 = p4Row + colStarts[t5x];
                                    int sx1 = GameConfig.x + Renderer.toInt(colW1 * scale1);
                                    int sx2 = GameConfig.x + Renderer.toInt(colW2 * scale2);
                                    int sy1 = baseSpeed - Renderer.toInt(rowW1 * scale1);
                                    int sy2 = baseSpeed - Renderer.toInt(rowW2 * scale2);
                                    int sy3 = baseSpeed - Renderer.toInt(rowW3 * scale3);
                                    int sy4 = baseSpeed - Renderer.toInt(rowW4 * scale4);
                                    int paletteBank = bank;
                                    int mode = trackVar == 1 ? 1 : 0;
                                    // Quad textures start at entry 40 of the shared page tables.
                                    int textIdx = segIdx + 40;
                                    int clipR = Renderer.toFixedClipRight();
                                    int clipB = Renderer.toFixedClipBottom();
                                    int maxY = Renderer.largerOf(sy3, sy4);
                                    int minY = Renderer.smallerOf(sy1, sy2);
                                    int displayW = sx2 - sx1;
                                    // The height is clipped to the rows 0..clipB, and the pixel
                                    // buffer starts at the clipped top.
                                    int displayH = (maxY > clipB ? clipB : maxY) - (minY < 0 ? 0 : minY);
                                    // Empty, inverted or fully off-screen quads are skipped before
                                    // any buffer work.
                                    if (displayW <= 0 || displayH <= 0 || sx1 >= clipR || sx2 < 0) {
                                        continue;
                                    }
                                    int colStart = sx1;
                                    int colEnd = sx2;
                                    int[] paletteLine =
                                            useAltPalette[textIdx] ?
                                                    cachedAltFrames[decodeBuffer[textIdx]][paletteBank] :
                                                    cachedFrames[decodeBuffer[textIdx]][paletteBank];
                                    byte[] tex = pageBytes[textIdx];
                                    short texWidth = shortTables[textIdx][0];
                                    short texHeight = shortTables[textIdx][1];
                                    int topFixed = Renderer.toFixed(sy1);
                                    int bottomFixed = Renderer.toFixed(sy4);
                                    // The top and bottom edges are stepped linearly per column in
                                    // fixed point. Texture u is stepped the same way, across
                                    // texWidth texels.
                                    int topSlope = Renderer.toFixed(sy2 - sy1) / displayW;
                                    int bottomSlope = Renderer.toFixed(sy3 - sy4) / displayW;
                                    int uStep = Renderer.toFixed(texWidth) / displayW;
                                    int uInit = 0;
                                    int uStart = 0;
                                    // Mode 1 reads the texture right to left, starting from its
                                    // last column.
                                    if ((mode & 1) != 0) {
                                        uInit = texWidth - 1;
                                        uStart = Renderer.toFixed(texWidth - 1);
                                        uStep = -uStep;
                                    }
                                    // clip against the left and right screen edges
                                    if (sx1 < 0) {
                                        // This advances the edges and u by the number of columns
                                        // cut off at the left, so the visible part keeps the same
                                        // mapping.
                                        topFixed -= topSlope * sx1;
                                        bottomFixed -= bottomSlope * sx1;
                                        uInit = Renderer.toInt(uStart -= uStep * sx1);
                                        colStart = 0;
                                        displayW = sx2;
                                    }
                                    if (sx2 > clipR) {
                                        colEnd = clipR;
                                        displayW = clipR - colStart;
                                    }
                                    // Quads of 57600 or more pixels are not drawn. pixelBuf is
                                    // indexed up to displayW * displayH, so scratchBuffer must
                                    // hold that many entries.
                                    if (displayW * displayH >= 57600) {
                                        continue;
                                    }
                                    int[] pixelBuf = scratchBuffer;
                                    for (int idx = displayW * displayH - 1; idx > 0; idx--) {
                                        pixelBuf[idx] = 0;
                                    }
                                    int texHFixed = Renderer.toFixed(texHeight);
                                    // fill column by column, stepping through the texture
                                    for (int col = colStart; col < colEnd; col++) {
                                        int top = Renderer.toInt(topFixed);
                                        int bottom = Renderer.toInt(bottomFixed);
                                        int vFixed = 0;
                                        // A column of zero height would divide by zero in vStep.
                                        // It also ends the whole quad, not just this column.
                                        if (bottom - top == 0) {
                                            break;
                                        }
                                        int vStep = texHFixed / (bottom - top);
                                        // u is clamped because fixed-point drift can step one
                                        // texel outside the texture.
                                        if (uInit >= texWidth) {
                                            uInit = texWidth - 1;
                                        } else if (uInit < 0) {
                                            uInit = 0;
                                        }
                                        if (top < 0) {
                                            // Rows above the screen are skipped by advancing v as
                                            // if they had been drawn.
                                            vFixed = 0 - top * vStep;
                                            top = 0;
                                        }
                                        int pixel = col - colStart + (top - (minY < 0 ? 0 : minY)) * displayW;
                                        int rowEnd = Renderer.smallerOf(bottom, clipB);
                                        for (int row = top; row < rowEnd; row++) {
                                            int texRow;
                                            // v is clamped to the last texture row, for the same
                                            // drift reason as u.
                                            if ((texRow = Renderer.toInt(vFixed)) >= texHeight) {
                                                vFixed = Renderer.toFixed(texRow = texHeight - 1);
                                            }
                                            // Texels are unsigned palette indices, hence the &
                                            // 255.
                                            pixelBuf[pixel] = paletteLine[tex[uInit + texRow * texWidth] & 255];
                                            vFixed += vStep;
                                            pixel += displayW;
                                        }
                                        topFixed += topSlope;
                                        bottomFixed += bottomSlope;
                                        uInit = Renderer.toInt(uStart += uStep);
                                    }
                                    if (displayW > 0) {
                                        // Entries left at zero carry zero alpha, so with alpha
                                        // processing on they leave the background visible around
                                        // the quad.
                                        Renderer.drawPixels(Renderer.canvas, pixelBuf, 0, displayW, colStart, minY < 0 ? 0 : minY, displayW, displayH, true);
                                    }
                                }
                            }
                        }
                    }
                    // A sprite cell places entry num of envTypes and envValues at the segment
                    // centre. Its size scales inversely with farRow, which was checked non-zero
                    // just above.
                    if ((cellVal & 61440) == 4096 && farRow != 0) {
                        int proj = (cellVal & 2048) != 0 ? 1 : 0;
                        int num = cellVal & 2047;
                        short axValue = envValues[num];
                        int animIdx = envTypes[num] & 255;
                        int xWorld = axValue + centerX;
                        int yWorld = rowOffsets[animIdx] + nearRow;
                        // The size is toFixed(bufferSize) / farRow doubled. Sprite ids start at
                        // 96.
                        renderSpriteFrame(true, animIdx + 96, Renderer.toFixed(bufferSize) / farRow << 1,
                                GameConfig.x + Renderer.toInt(xWorld * scaleF), baseSpeed - Renderer.toInt(yWorld * scaleF),
                                proj != 0 ? 1 : 0, 0);
                    }
                }
            }

            if (seg <= 4) {
                Racer[] grp = actorGrid[seg];
                short racerCount = entryCounts[seg];
                // Every racer is advanced once per segment group. first ends up as the last racer
                // with place 1 that was met, and second as the one before it.
                for (int w = 0; w < racerCount; w++) {
                    grp[w].advance();
                    if (grp[w].place == 1) {
                        second = first;
                        first = grp[w];
                    }
                }
            }
        }

        // finish runs after all segments are drawn, second before first, and only outside
        // autoPlay.
        if (!autoPlay) {
            if (second != null) {
                second.finish();
            }
            if (first != null) {
                first.finish();
            }
        }

        // The autoPlay overlay is drawn last, on top of the scene.
        if (autoPlay) {
            // The 320x40 band at y 200 is cleared for every screen except index 11.
            if (currentIndex != 11) {
                Renderer.canvas.setColor(0x4f585e);
                Renderer.canvas.fillRect(0, 200, 320, 40);
            }
            for (int t = 0; t < 8; t++) {
                int anim = animFrames[t];
                int frameIdx = GameConfig.cameraFrames[cameraIndex][t][anim];
                int flag = GameConfig.frameTable[frameIdx][4];
                // Frame flag 0 uses the value directly. Otherwise the value is mirrored against
                // its target.
                int targetY = flag == 0 ? animValues[t] : animTargets[t] - animValues[t];
                int skipFirst = 0;
                // In player state 11 the frame index is shifted by 12.
                if (player.state == 11) {
                    skipFirst = 12;
                }
                int xOff = GameConfig.frameTable[frameIdx][0];
                sprites[63].layout.draw(Renderer.canvas, xOff + skipFirst, targetY, player.posX - 77, player.posY, 0);
                if (t == 3) {
                    if (cmdArg >= 0) {
                        Racer.cmdIcon.draw(Renderer.canvas, cmdArg, player.posX, player.posY);
                    }
                    Racer.stateIcon.draw(Renderer.canvas, cmdState, player.posX, player.posY);
                }
            }
            // markers holds records of four ints: x, y, type and frame offset. The x is shifted
            // right by 40.
            for (int sx = 0; sx < GameConfig.markers.length; sx += 4) {
                int sxx = GameConfig.markers[sx] + 40;
                int syy = GameConfig.markers[sx + 1];
                int mkType = GameConfig.markers[sx + 2];
                int addX = GameConfig.markers[sx + 3];
                int animXOffset = -1;
                Sprite spr1 = sprites[32];
                Sprite spr2;
                (spr2 = sprites[33]).layout.setFrame(0);
                spr1.layout.setFrame(2);
                if (mkType == 1) {
                    if (jumpPressed) {
                        spr2.layout.setFrame(1);
                        spr1.layout.setFrame(4);
                    }
                    animXOffset = -1;
                } else if (mkType == 2) {
                    spr2.layout.setFrame(0);
                    animXOffset = 1;
                } else if (mkType == 3) {
                    spr2.layout.setFrame(1);
                    animXOffset = 2;
                } else if (addX == 0) {
                    spr2.layout.setFrame(0);
                }
                spr2.draw(Renderer.canvas, 0, sxx, syy);
                // Types 2 and 3 draw a second layout frame at a fixed offset. Other types draw
                // spr1 with the record's frame offset.
                if (animXOffset != -1) {
                    spr2.layout.setFrame(0);
                    spr2.layout.draw(Renderer.canvas, animXOffset, sxx, syy, 0);
                } else {
                    spr1.draw(Renderer.canvas, addX + 0, sxx, syy);
                }
            }
        }
    }
}
