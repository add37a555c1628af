import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
    static int difficulty;
    private static boolean stateFlag;
    private static int backdropFrame;
    private static boolean laneMarkingsEnabled = true;
    private static byte[] levelBytes;
    private static int[][] spritePatterns = {{7, 7, 9, 13, 15, 17}, {7, 9, 9, 13, 15, 17}, {7, 13, 9, 13, 15, 17},
            {7, 7, 7, 7, 7, 17}, {7, 7, 15, 13, 9, 17}, {7, 7, 15, 7, 15, 17}, {7, 13, 15, 13, 15, 17}};
    private static byte[] trackBytes;
    private static boolean enabledFlag = true;
    private static boolean toggleFlag;
    private static byte[] resourceBytes;
    static int currentScene;
    private static boolean pendingFlag;
    private static boolean activeFlag;
    static boolean effectsDisabled;
    private static int[] indexTable;
    private static int[] valueTable;
    static Backdrop[] backdrops;
    static int focalLength;
    static int cameraHeight;
    static int steerAngle;
    private static int cameraHeading;
    private static int cameraPitch;
    private static int cameraSegment;
    static int cameraZ;
    private static int cameraX;
    static int cameraAngle;
    static int horizonY;
    private static int fogColor;
    private static int sideFogColor;
    private static int fogStart;
    private static Image[] roadLineImages;
    static int roadHalfWidth;
    private static int speedLineTopColor;
    private static int speedLineBottomColor;
    private static short[] laneMarkWidths;
    private static int particleColor;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentPitches;
    private static int[][] waypoints;
    private static int waypointIndex;
    private static int markStep;
    private static int markShift;
    private static int markBlendStep;
    private static int markBlend;
    private static int[] borderWidths;
    private static int[][] borderColors;
    private static byte[] borderSides;
    static int[] roadPalette;
    static int[] segmentPaletteIndex;
    private static byte[] segmentFlags;
    private static int[] stripHeading;
    static int[] stripSegment;
    static int[] stripX;
    static int[] stripZ;
    static int[] stripY;
    static int[] stripDirX;
    static int[] stripDirZ;
    static int[] stripDirY;
    private static int[] stripScale;
    private static int[] stripClipTop;
    private static int[] stripClipLeft;
    private static int[] stripClipWidth;
    static short[] stripRacerCount;
    static Racer[][] stripRacers;
    private static int clipBottom;
    private static int[] stripRawScale;
    private static int[] stripWaypoint;
    private static int[] stripNextWaypoint;
    private static int[] stripScreenX;
    private static int[] stripScreenY;
    private static int[] stripScreenWidth;
    private static int mountainLayer;
    private static int mountainVariant;
    private static int mountainYOffset;
    private static int mountainX;
    private static int mountainY;
    private static int mountainHeight;
    private static int mountainWidth;
    private static int mountainScrollFactor;
    private static int skyLayer;
    private static int skyX;
    private static int skyY;
    private static int skyHeight;
    private static int skyTileWidth;
    private static int skyScrollFactor;
    private static int skyColor;
    static Racer player;
    static Racer[] enemies;
    private static int[][] speedLines = new int[6][2];
    private static int[][] particles = new int[60][5];
    private static int speedLineShift = 0;
    static int gameMode;
    static int cubicNumber = 320;
    static int cubicCount = 240;
    private static int viewWidth = ((GameScreen) null).cubicNumber;
    private static int viewHeight = ((GameScreen) null).cubicCount;
    static int roadBottom;
    private static int viewTop = 0;
    private static int viewLeft = 0;
    private static boolean skyReady = false;
    private static int scrollX;
    private static int topBandHeight;
    private static int[] workBuffer;

    // Projects the road strips ahead of the camera, draws the sky, mountains, road and borders,
    // queues the visible racers and draws the speed effects.
    private static void renderRoad()
    {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segment = cameraSegment;
        int waypoint = waypointIndex;
        int heading = cameraHeading;
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = -cameraX;
        int z = -cameraZ;
        int startY = -cameraHeight;
        int climb = Engine.fromFixed(player.offset * Engine.cos(pitch));
        if(player.segment != cameraSegment)
        {
            climb += Engine.fromFixed(Engine.cos(segmentPitches[cameraSegment] - cameraPitch) << 10);
        }
        int y = startY - climb;
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int strip;
        for(strip = 0; strip < 4; strip++)
        {
            stripRacerCount[strip] = 0;
            int dirX = -Engine.cos(heading);
            stripHeading[strip] = heading;
            dirZ = Engine.sin(pitch);
            int dirY = Engine.cos(pitch);
            stripSegment[strip] = segment;
            stripWaypoint[strip] = waypoint;
            stripX[strip] = x;
            stripZ[strip] = z;
            stripY[strip] = y;
            stripDirX[strip] = dirX;
            stripDirZ[strip] = dirZ;
            stripDirY[strip] = dirY;
            int nearX = x - roadHalfWidth;
            int nearZ = z;
            int nearY = y;
            x += shiftFixed(dirX, 12, 10);
            z += shiftFixed(dirZ, 12, 10);
            y += shiftFixed(dirY, 12, 10);
            endX = x - roadHalfWidth;
            endZ = z;
            endY = y;
            stripScreenWidth[strip] = 0;
            stripScale[strip] = 0;
            if(endZ >= 200)
            {
                // clip the near edge to the projection plane
                if(nearZ < 200)
                {
                    // Linear interpolation along the strip to the point where z equals 200. For
                    // example, near z 100 and end z 300 give a factor of (200-100)/(300-100) = 1/2
                    // of the way from near to end. The divisor is never zero, because endZ >= 200
                    // > nearZ here.
                    nearX = (endX - nearX) * (200 - nearZ) / (endZ - nearZ) + nearX;
                    nearY = (endY - nearY) * (200 - nearZ) / (endZ - nearZ) + nearY;
                    nearZ = 200;
                }
                int projection = Engine.toFixed(focalLength) / nearZ;
                int screenY = horizonY - Engine.fromFixed(nearY * projection);
                int screenX = GameConfig.originX + Engine.fromFixed(nearX * projection);
                int screenWidth;
                // Strips narrower than 50 pixels are widened around their centre. The value 50 is
                // also the zoom floor used when choosing road line images below, so the image
                // index stays non-negative.
                if((screenWidth = Engine.fromFixed(roadWidth * projection)) < 50)
                {
                    screenX += screenWidth - 50 >> 1;
                    screenWidth = 50;
                } else
                if(screenWidth > 1800)
                {
                    int excess = screenWidth - 1800;
                    // An over-wide strip is clamped to 1800 pixels. Half of the excess re-centres
                    // the strip, and the cameraX share keeps the visible part aligned with the
                    // camera's lateral position.
                    screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    screenWidth = 1800;
                }
                stripScreenX[strip] = screenX;
                stripScreenY[strip] = screenY;
                stripScreenWidth[strip] = screenWidth;
            }
            if(endZ >= 10)
            {
                int depth;
                // The depth is the strip's start z, because z has already been stepped forward. A
                // zero depth becomes 1 so the division cannot fault.
                if((depth = z - shiftFixed(dirZ, 12, 10)) == 0)
                {
                    depth = 1;
                }
                // The raw scale keeps the unclamped depth (sign removed). The scale stored below
                // clamps the depth to at least 10, so near strips cannot blow up the scale.
                stripRawScale[strip] = Math.abs(Engine.toFixed(focalLength) / depth);
                if(depth < 10)
                {
                    depth = 10;
                }
                int scale = Engine.toFixed(focalLength) / depth;
                stripScale[strip] = scale;
            }
            segment++;
            if(segment >= segmentCount)
            {
                segment = 0;
            }
            int currentWaypoint = waypoint;
            int nextWaypoint = (waypoint + 1) % waypoints.length;
            // A waypoint advances only if its start segment lies in the window from this strip's
            // segment to the last of the four strips, computed modulo segmentCount so the window
            // wraps past the end of the track.
            if(withinRange(waypoints[nextWaypoint][0], (stripSegment[0] + 4 - 1) % segmentCount))
            {
                stripNextWaypoint[strip] = nextWaypoint;
            } else
            {
                stripNextWaypoint[strip] = currentWaypoint;
            }
            int baseWaypoint = currentWaypoint;
            int fallbackWaypoint = currentWaypoint;
            // The mark waypoint for the next strip is one step ahead unless that waypoint's start
            // segment is out of range of the new segment, in which case the current one is kept.
            waypoint = (baseWaypoint + 1) % waypoints.length;
            if(!withinRange(waypoints[waypoint][0], segment))
            {
                waypoint = fallbackWaypoint;
            }
            heading += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // The loop leaves strip at 4. Slot 4 is the far end of the last strip, and it is projected
        // only when it lies at least 10 deep and the road is heading away.
        stripScreenWidth[strip] = 0;
        stripScale[strip] = 0;
        if(endZ >= 10 && dirZ > 0)
        {
            int projection = Engine.toFixed(focalLength) / endZ;
            int screenY = horizonY - Engine.fromFixed(endY * projection);
            int screenX = GameConfig.originX + Engine.fromFixed(endX * projection);
            int screenWidth = Engine.fromFixed(roadWidth * projection);
            stripX[strip] = x;
            stripZ[strip] = z;
            stripY[strip] = y;
            if(screenWidth < 50)
            {
                screenX += screenWidth - 50 >> 1;
                screenWidth = 50;
            }
            stripScreenX[strip] = screenX;
            stripScreenY[strip] = screenY;
            stripScreenWidth[strip] = screenWidth;
            stripScale[strip] = projection;
        }
        int angle;
        // The mountain offset follows the camera angle, plus the part of the player's segment
        // curve already covered (offset is in 1/1024 of a segment, hence >> 10), minus twice the
        // steering angle; the modulo keeps it inside one mountain width, but a negative angle
        // product can leave it negative.
        mountainX = Engine.wrapAngle(angle = cameraAngle + (segmentCurves[player.segment] * player.offset >> 10) - (steerAngle << 1)) * mountainScrollFactor % mountainWidth;
        int weightedPitch = 0;
        int weightTotal = 0;
        int mountainScale = Engine.toFixed(mountainHeight);
        // nearer segments weigh more in the mountain lift
        for(int back = 0; back < 4; back++)
        {
            // Weights run 1 to 4 for back = 0..3, so the total is always 10 and the division below
            // never sees zero.
            weightedPitch += Engine.fixedMul(Engine.cos(segmentPitches[(cameraSegment + 4 - back) % segmentCount]), mountainScale) * (back + 1);
            weightTotal += back + 1;
        }
        int pitchLift = Engine.fromFixed(weightedPitch / weightTotal);
        int previousMountainY = mountainY;
        // The mountains sit on the horizon row of the farthest strip (index 4), raised by the
        // weighted pitch lift.
        mountainY = stripScreenY[4] - mountainHeight - pitchLift + mountainYOffset;
        // The sky tile start is pulled back to zero or below so the tiling loop below always
        // covers the left edge; a value already at or below zero is left unchanged.
        if((skyX = Engine.fromFixed(Engine.fixedMul(angle << 1, skyScrollFactor))) > 0)
        {
            while(skyX > 0)
            {
                skyX -= skyTileWidth;
            }
        }
        // The sky moves by the same vertical step as the mountains, so both layers stay locked
        // together when the road pitches.
        skyY += mountainY - previousMountainY;
        if(!skyReady)
        {
            skyReady = true;
        }
        // stripClipWidth[4] comes from the previous frame's road pass, which sets it at the end.
        // The backdrop is therefore clipped to last frame's road area.
        if(stripClipWidth[4] > 0)
        {
            if(topBandHeight > 0)
            {
                Engine.setColor(skyColor);
                drawClipped(viewLeft - scrollX, viewTop - topBandHeight, viewWidth, topBandHeight);
            }
            clipRectBy(stripClipLeft[4], viewTop, stripClipWidth[4], viewHeight);
            int skyBandHeight = skyHeight;
            int skyBottom = skyY + skyBandHeight;
            int mountainBottom = mountainY + mountainHeight;
            // The sky and mountain bands are cut off at the far horizon, so they never paint over
            // the road.
            if(skyBottom > stripScreenY[4])
            {
                skyBottom = stripScreenY[4];
            }
            if(mountainBottom > stripScreenY[4])
            {
                mountainBottom = stripScreenY[4];
            }
            if(skyY > viewTop)
            {
                Engine.setColor(skyColor);
                drawClipped(0 - scrollX, viewTop, viewWidth, Math.min(skyY, stripScreenY[4]) - viewTop);
            }
            if(skyBottom < stripScreenY[4])
            {
                Engine.setColor(skyColor);
                drawClipped(0 - scrollX, skyBottom, viewWidth, stripScreenY[4] - skyBottom);
            }
            for(int tileX = skyX; tileX < cubicNumber; tileX += skyTileWidth)
            {
                backdrops[skyLayer].sprite.setFrame(backdropFrame);
                backdrops[skyLayer].sprite.paint(Engine.graphics, 0, tileX, skyY, 0);
            }
            backdrops[mountainLayer].sprite.setFrame(backdropFrame);
            backdrops[mountainLayer].sprite.paint(Engine.graphics, mountainVariant, mountainX, mountainY, 0);
            // repeat the mountains so the wrap-around gap is covered
            if(mountainX > 0)
            {
                backdrops[mountainLayer].sprite.paint(Engine.graphics, mountainVariant, mountainX - mountainWidth, mountainY, 0);
            } else
            if(mountainX + mountainWidth < cubicNumber)
            {
                backdrops[mountainLayer].sprite.paint(Engine.graphics, mountainVariant, mountainX + mountainWidth, mountainY, 0);
            }
            if(mountainBottom < stripScreenY[4])
            {
                Engine.setColor(fogColor);
                drawClipped(0 - scrollX, mountainBottom, viewWidth, stripScreenY[4] - mountainBottom + 1);
            }
        }
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int borderStarted = 0;
        int drawLeftBorder = 0;
        int drawRightBorder = 0;
        int roadSegment = cameraSegment;
        clipBottom = roadBottom;
        int clipTop = roadBottom;
        int clipLeft = viewLeft - scrollX;
        int clipWidth = viewWidth;
        int clipRight = clipLeft + clipWidth;
        int stepX = markStep;
        int shiftX = markShift;
        int blendStep = markBlendStep;
        int blend = markBlend;
        int markWaypoint = waypointIndex;
        for(int index = 0; index < 4; index++)
        {
            // With lane markings off, or at difficulty 2, the mark waypoint, shift and blend are
            // never advanced.
            if(laneMarkingsEnabled && difficulty != 2)
            {
                int nextWaypoint = (markWaypoint + 1) % waypoints.length;
                if(withinRange(waypoints[nextWaypoint][0], stripSegment[index]))
                {
                    markWaypoint = nextWaypoint;
                    int followingWaypoint = (nextWaypoint + 1) % waypoints.length;
                    stepX = waypointStepX(markWaypoint, followingWaypoint);
                    shiftX = 0;
                    blendStep = waypointStepY(markWaypoint, followingWaypoint);
                    blend = 0;
                } else
                if(index != 0)
                {
                    // The first strip keeps the stored markShift and markBlend values; each later
                    // strip adds one step.
                    shiftX += stepX;
                    blend += blendStep;
                }
            }
            int leftBorderDrawn = 0;
            int rightBorderDrawn = 0;
            // A strip is drawn only when both its near edge and its far edge were projected.
            // Otherwise only the segment counter moves on.
            if(stripScreenWidth[index] != 0 && stripScreenWidth[index + 1] != 0)
            {
                stripClipTop[index] = clipTop;
                stripClipLeft[index] = clipLeft;
                stripClipWidth[index] = clipWidth;
                int bottomX = stripScreenX[index];
                int bottomY = stripScreenY[index];
                int bottomWidth = stripScreenWidth[index];
                int topX = stripScreenX[index + 1];
                int topY = stripScreenY[index + 1];
                int topWidth = stripScreenWidth[index + 1];
                int nearLeft = bottomX;
                int farLeft = topX;
                int nearWidth = bottomWidth;
                int farWidth = topWidth;
                if(bottomY >= viewTop && topY <= roadBottom)
                {
                    int depth;
                    int fog;
                    // fog factor from 0 to 256 beyond the fog start depth
                    if((depth = stripZ[index]) > fogStart)
                    {
                        // The fog factor rises from 0 at fogStart to 256 at depth 4096. For
                        // example, with fogStart 2048, a depth of 3072 gives (1024 << 8) / 2048 =
                        // 128, which is half fog.
                        fog = (depth - fogStart << 8) / (4096 - fogStart);
                    } else
                    {
                        fog = 0;
                    }
                    // A strip whose near edge lies above its far edge faces away from the camera.
                    // It is not filled; it only lowers the clip top.
                    if(bottomY < topY)
                    {
                        if(bottomY < clipTop)
                        {
                            clipTop = bottomY + 1;
                        }
                        stripClipTop[index] = clipTop;
                    } else
                    if(bottomY >= topY)
                    {
                        int lineY = bottomY;
                        // Drawing starts just above the lowest row already covered by nearer
                        // strips, so a farther strip never overdraws a nearer one.
                        if(bottomY >= clipBottom)
                        {
                            lineY = clipBottom - 1;
                        } else
                        if(lineY >= roadBottom)
                        {
                            lineY = roadBottom - 1;
                        }
                        if(topY < viewTop)
                        {
                            topY = viewTop;
                        }
                        if(lineY >= topY && stripClipWidth[index] > 0)
                        {
                            // Alternating segments take entry 0 or entry 1 of the segment's
                            // four-colour palette block, which gives the stripes.
                            int roadColor = (roadSegment & 1) == 0 ? roadPalette[segmentPaletteIndex[roadSegment] << 2] : roadPalette[(segmentPaletteIndex[roadSegment] << 2) + 1];
                            int foggedRoadColor = blendColor(fogColor, roadColor, fog);
                            // Borders are drawn only when the two top flag bits equal 01.
                            if((segmentFlags[roadSegment] & 0xc0) == 64)
                            {
                                int borderType = segmentFlags[roadSegment] & 0xf;
                                int borderColor;
                                // A colour whose low 24 bits are 0xFF00FF marks a border with no
                                // edge colour. It is neither fogged nor painted as an edge.
                                if(((borderColor = borderColors[borderType][roadSegment & 1]) & 0xffffff) != 16711935)
                                {
                                    borderColor = blendColor(sideFogColor, borderColor, fog);
                                }
                                int borderWidth = borderWidths[borderType];
                                int topScale = stripScale[index + 1];
                                // The starting border edge is computed only for the first bordered
                                // strip. Later strips continue from the previous far edge until a
                                // segment with flag 0x20 resets borderStarted.
                                if(borderStarted == 0)
                                {
                                    drawLeftBorder = 0;
                                    drawRightBorder = 0;
                                    byte sides = borderSides[borderType];
                                    int bottomBorder = Engine.fromFixed(borderWidth * stripScale[index]);
                                    if((sides & 1) != 0)
                                    {
                                        leftEdgeX = nearLeft - bottomBorder;
                                        drawLeftBorder = 1;
                                    }
                                    if((sides & 2) != 0)
                                    {
                                        rightEdgeX = nearLeft + nearWidth + bottomBorder;
                                        drawRightBorder = 1;
                                    }
                                    borderStarted = 1;
                                }
                                int topBorder = Engine.fromFixed(borderWidth * topScale);
                                int leftLimit = 0;
                                if(drawLeftBorder != 0)
                                {
                                    int previousEdge = leftEdgeX;
                                    int newEdge;
                                    leftEdgeX = newEdge = farLeft - topBorder - 1;
                                    int edgeColor = borderColor;
                                    int fillColor = foggedRoadColor;
                                    int limit = clipLeft;
                                    int spanTop = topY;
                                    int spanBottom = bottomY;
                                    int roadTopX = farLeft + 8;
                                    int roadBottomX = nearLeft + 8;
                                    int topEdge = newEdge;
                                    int bottomEdge = previousEdge;
                                    int cutY = spanBottom;
                                    int rectX;
                                    int triY;
                                    int outerX;
                                    if(topEdge > bottomEdge)
                                    {
                                        if(bottomEdge < limit)
                                        {
                                            // When the edge crosses the clip limit, cutY is the
                                            // interpolated row where it meets the limit. Below
                                            // that row the border area is a rectangle; above it, a
                                            // triangle.
                                            cutY = spanTop + (spanBottom - spanTop) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = limit;
                                        }
                                        cutY--;
                                        rectX = bottomEdge;
                                        triY = cutY;
                                        outerX = topEdge;
                                    } else
                                    {
                                        if(topEdge < limit)
                                        {
                                            topEdge = limit;
                                        }
                                        rectX = topEdge;
                                        triY = spanTop;
                                        outerX = bottomEdge;
                                    }
                                    int roadEdge;
                                    if((roadEdge = Math.max(roadBottomX, roadTopX)) > limit)
                                    {
                                        if((edgeColor & 0xffffff) != 16711935)
                                        {
                                            Engine.graphics.setColor(edgeColor);
                                            if(outerX > limit)
                                            {
                                                drawClipped(limit, spanTop, outerX - limit, spanBottom - spanTop);
                                            }
                                        }
                                        Engine.graphics.setColor(fillColor);
                                        if(outerX > limit)
                                        {
                                            Engine.graphics.fillTriangle(outerX, cutY, topEdge, spanTop, bottomEdge, triY);
                                            if(cutY != spanBottom)
                                            {
                                                drawClipped(rectX, cutY, outerX - rectX, spanBottom - cutY);
                                            }
                                        }
                                        if(roadEdge > outerX)
                                        {
                                            drawClipped(outerX, spanTop, roadEdge - outerX, spanBottom - spanTop);
                                        }
                                    }
                                    leftBorderDrawn = 1;
                                    // The right-side fill below never starts left of the left road
                                    // edge.
                                    leftLimit = Math.max(nearLeft, farLeft);
                                }
                                if(drawRightBorder != 0)
                                {
                                    int previousEdge = rightEdgeX;
                                    int newEdge;
                                    rightEdgeX = newEdge = farLeft + farWidth + topBorder;
                                    int edgeColor = borderColor;
                                    int fillColor = foggedRoadColor;
                                    int limit = clipRight;
                                    int innerLimit = leftLimit;
                                    int spanTop = topY;
                                    int spanBottom = bottomY;
                                    int roadTopX = farLeft + farWidth - 8;
                                    int roadBottomX = nearLeft + nearWidth - 8;
                                    int topEdge = newEdge;
                                    int bottomEdge = previousEdge;
                                    int cutY = spanBottom;
                                    int rectX;
                                    int outerX;
                                    int triY;
                                    if(topEdge < bottomEdge)
                                    {
                                        if(bottomEdge > limit)
                                        {
                                            cutY = spanTop + (spanBottom - spanTop) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
                                            bottomEdge = limit;
                                        }
                                        cutY--;
                                        rectX = bottomEdge;
                                        outerX = topEdge;
                                        triY = cutY;
                                    } else
                                    {
                                        if(topEdge > limit)
                                        {
                                            topEdge = limit;
                                        }
                                        rectX = topEdge;
                                        outerX = bottomEdge;
                                        triY = spanTop;
                                    }
                                    int roadEdge;
                                    if((roadEdge = Math.min(roadBottomX, roadTopX)) < limit)
                                    {
                                        if((edgeColor & 0xffffff) != 16711935)
                                        {
                                            Engine.graphics.setColor(edgeColor);
                                            if(outerX < limit)
                                            {
                                                drawClipped(outerX, spanTop, limit - outerX, spanBottom - spanTop);
                                            }
                                        }
                                        Engine.graphics.setColor(fillColor);
                                        if(outerX < limit)
                                        {
                                            Engine.graphics.fillTriangle(outerX, cutY, topEdge, spanTop, bottomEdge, triY);
                                            if(cutY != spanBottom)
                                            {
                                                // This mirrors the left-side rectangle. The width is
                                                // measured from outerX rather than from rectX.
                                                drawClipped(topEdge, cutY, rectX - outerX, spanBottom - cutY);
                                            }
                                        }
                                        if(roadEdge < outerX)
                                        {
                                            if(roadEdge < innerLimit)
                                            {
                                                roadEdge = innerLimit;
                                            }
                                            drawClipped(roadEdge, spanTop, outerX - roadEdge, spanBottom - spanTop);
                                        }
                                    }
                                    rightBorderDrawn = 1;
                                }
                            }
                            int shoulderColor = foggedRoadColor;
                            int shoulderRight = clipRight;
                            int shoulderLeft = clipLeft;
                            int shoulderTop = topY;
                            int shoulderBottom = bottomY;
                            int shoulderTopWidth = farWidth;
                            int shoulderBottomWidth = nearWidth;
                            int shoulderTopX = farLeft;
                            int shoulderBottomX = nearLeft;
                            int rightHandled = rightBorderDrawn;
                            int leftHandled = leftBorderDrawn;
                            // without a border the roadside is filled up to the road edge
                            if(leftHandled == 0)
                            {
                                int innerX;
                                int edge = Math.min(innerX = Math.max(shoulderBottomX, shoulderTopX) + 8, shoulderRight);
                                if(shoulderLeft < edge)
                                {
                                    Engine.graphics.setColor(shoulderColor);
                                    drawClipped(shoulderLeft, shoulderTop, edge - shoulderLeft, shoulderBottom - shoulderTop);
                                }
                            }
                            if(rightHandled == 0)
                            {
                                int innerX;
                                int edge = Math.max(innerX = Math.min(shoulderBottomX + shoulderBottomWidth, shoulderTopX + shoulderTopWidth) - 8, shoulderLeft);
                                if(shoulderRight > edge)
                                {
                                    Engine.graphics.setColor(shoulderColor);
                                    drawClipped(edge, shoulderTop, shoulderRight - edge, shoulderBottom - shoulderTop);
                                }
                            }
                            // X and width are stepped per scanline in 16.16 fixed point. The
                            // divisor is topY - bottomY - 1; because bottomY >= topY here, it is
                            // never zero.
                            int xStep = (topX - bottomX << 16) / (topY - bottomY - 1);
                            int widthStep = (topWidth - bottomWidth << 16) / (topY - bottomY - 1);
                            int lineX = (bottomX << 16) + (lineY - bottomY) * xStep;
                            int lineWidth = (bottomWidth << 16) + (lineY - bottomY) * widthStep;
                            Image[] images = roadLineImages;
                            int markFactor = 0;
                            int markFactorStep = 0;
                            if(laneMarkingsEnabled && difficulty != 2)
                            {
                                int maxMarkWidth;
                                // The mark width factor begins at half of one fixed-point unit and
                                // shrinks by a fifth of that on each drawn row, so it reaches zero
                                // after five rows.
                                markFactorStep = (maxMarkWidth = Engine.toFixed(1) >> 1) / 5;
                                markFactor = maxMarkWidth - Math.abs(lineY - bottomY) * markFactorStep;
                                int nextReference = pickTiming(waypoints[(markWaypoint + 1) % waypoints.length][2]);
                                int nextShift = 0;
                                int unit = fromDisplayUnits(25);
                                // Each full 25 display units of speed above or below the
                                // waypoint's reference timing shifts the marking colour index by
                                // one. Inside that band there is no shift. The result is clamped
                                // to GameConfig.roadColors.
                                if(player.speed - nextReference > unit)
                                {
                                    nextShift = (player.speed - nextReference) / unit;
                                } else
                                if(player.speed - nextReference < -unit)
                                {
                                    nextShift = (player.speed - nextReference) / unit;
                                }
                                int nextColorIndex;
                                if((nextColorIndex = waypoints[(markWaypoint + 1) % waypoints.length][2] + nextShift) < 0)
                                {
                                    nextColorIndex = 0;
                                }
                                if(nextColorIndex > GameConfig.roadColors.length - 1)
                                {
                                    nextColorIndex = GameConfig.roadColors.length - 1;
                                }
                                int nextColor = GameConfig.roadColors[nextColorIndex];
                                int currentReference = pickTiming(waypoints[markWaypoint][2]);
                                int currentShift = 0;
                                if(player.speed - currentReference > unit)
                                {
                                    currentShift = (player.speed - currentReference) / unit;
                                } else
                                if(player.speed - currentReference < -unit)
                                {
                                    currentShift = (player.speed - currentReference) / unit;
                                }
                                int currentColorIndex;
                                if((currentColorIndex = waypoints[markWaypoint][2] + currentShift) < 0)
                                {
                                    currentColorIndex = 0;
                                }
                                if(currentColorIndex > GameConfig.roadColors.length - 1)
                                {
                                    currentColorIndex = GameConfig.roadColors.length - 1;
                                }
                                // The marking colour blends from the current waypoint's colour
                                // toward the next waypoint's, in proportion to blend.
                                int markColor = blendColor(nextColor, GameConfig.roadColors[currentColorIndex], Engine.fromFixed(blend));
                                int foggedMarkColor = blendColor(sideFogColor, markColor, fog);
                                Engine.graphics.setColor(foggedMarkColor);
                            }
                            // draw the road one scanline at a time from bottom to top
                            while(lineY >= topY)
                            {
                                int zoomWidth;
                                int widthPixels = zoomWidth = lineWidth >> 16;
                                zoomWidth -= 50;
                                // The road image is picked by width in steps of 16 pixels above
                                // the 50-pixel minimum. It assumes roadLineImages covers the
                                // widest strip (1800).
                                int zoom = zoomWidth >> 4;
                                int span;
                                // Each image holds the left half of a road line, so the full span
                                // is twice its width, centred on the projected road.
                                int drawX = (lineX >> 16) - ((span = images[zoom].getWidth() << 1) - widthPixels >> 1);
                                int skip = 0;
                                int leftOverflow;
                                if((leftOverflow = drawX - stripClipLeft[index]) < 0)
                                {
                                    span += leftOverflow;
                                    skip = 0 - leftOverflow;
                                    drawX = stripClipLeft[index];
                                }
                                int rightOverflow;
                                if((rightOverflow = stripClipLeft[index] + stripClipWidth[index] - (drawX + span)) < 0)
                                {
                                    span += rightOverflow;
                                }
                                if(span > 0)
                                {
                                    // A one-row clip limits the image to this scanline and cuts it
                                    // at the strip's clip bounds.
                                    Engine.graphics.setClip(drawX, lineY, span, 1);
                                    Engine.graphics.drawImage(images[zoom], drawX - skip, lineY, 0);
                                    // the mirrored right half of the line
                                    if(skip + span > images[zoom].getWidth())
                                    {
                                        // Transform 2 mirrors the image horizontally. The right
                                        // half is drawn only when the visible span reaches past
                                        // the left half.
                                        Engine.graphics.drawRegion(images[zoom], 0, 0, images[zoom].getWidth(), 1, 2,
                                                drawX + images[zoom].getWidth() - skip, lineY, 20);
                                    }
                                    // Restores the full-screen clip for the marking rectangles and
                                    // the later drawing.
                                    Engine.graphics.setClip(0, 0, cubicNumber, cubicCount);
                                    if(laneMarkingsEnabled && difficulty != 2)
                                    {
                                        int lane = waypoints[markWaypoint][1];
                                        short markWidth;
                                        int markSpan;
                                        if((markSpan = Engine.fromFixed((markWidth = laneMarkWidths[zoom]) * markFactor)) > 0)
                                        {
                                            // The marking sits in lane column lane, offset by
                                            // shiftX (in 1/1024 of a mark width) and centred
                                            // within its mark width.
                                            drawClipped(drawX - skip + markWidth * lane + (shiftX * markWidth >> 10) + (markWidth - markSpan >> 1), lineY, markSpan, 1);
                                            markFactor -= markFactorStep;
                                        }
                                    }
                                }
                                lineY--;
                                lineX -= xStep;
                                lineWidth -= widthStep;
                            }
                            // Later, farther strips must stay above the last row drawn here.
                            clipBottom = lineY + 1;
                        }
                    }
                }
                roadSegment++;
                if(roadSegment >= segmentCount)
                {
                    roadSegment = 0;
                }
                if((segmentFlags[roadSegment] & 0x20) != 0)
                {
                    borderStarted = 0;
                }
            } else
            {
                roadSegment++;
                if(roadSegment >= segmentCount)
                {
                    roadSegment = 0;
                }
            }
        }
        stripClipLeft[4] = clipLeft;
        stripClipWidth[4] = clipWidth;
        if(gameMode == 1)
        {
            int scene = currentScene;
        }
        for(int racerIndex = 0; racerIndex < enemies.length; racerIndex++)
        {
            Racer racer;
            if((racer = enemies[racerIndex]).active)
            {
                int ahead;
                if((ahead = racer.segment - stripSegment[0]) < 0)
                {
                    ahead += segmentCount;
                }
                // Racers in strips 0 to 2 are queued. In strip 3 a racer is queued only while its
                // offset is below cameraZ.
                if((ahead < 3 || ahead == 3 && racer.offset < cameraZ) && racer.isVisibleAt(ahead))
                {
                    short count = stripRacerCount[ahead];
                    Racer[] row = stripRacers[ahead];
                    int slot = 0;
                    // When a strip's row array is full, extra racers are dropped for this frame.
                    if(count < row.length)
                    {
                        // each strip keeps its racers sorted by descending offset
                        for(; slot < count && row[slot].offset >= racer.offset; slot++)
                        {
                        }
                        // Shifting from the end keeps the row sorted without losing the entries.
                        for(int move = count; move > slot; move--)
                        {
                            row[move] = row[move - 1];
                        }
                        row[slot] = racer;
                        stripRacerCount[ahead]++;
                    }
                }
            }
        }
        renderScene();
        if(currentScene == 54)
        {
            if(player.speed >= fromDisplayUnits(210) && !effectsDisabled)
            {
                clipRectBy(1, 1, viewWidth - 2, viewHeight - 2);
                // The number of speed lines grows with the share of top speed, from 0 up to 6.
                for(int line = 0; line < 6 * player.speed / player.maxSpeed; line++)
                {
                    int dx = Engine.cos(speedLines[line][0]) << 4;
                    int dy = Engine.sin(speedLines[line][0]) << 4;
                    int length = (60 + speedLines[line][1]) / 10;
                    // Lines in the lower third of the screen use the bottom colour, the middle
                    // third white, and the upper third the top colour.
                    if(GameConfig.centerY + Engine.fromFixed(dy * 20) > 2 * cubicCount / 3)
                    {
                        Engine.setColor(speedLineBottomColor);
                    } else
                    if(GameConfig.centerY + Engine.fromFixed(dy * 20) > cubicCount / 3)
                    {
                        Engine.setColor(16777215);
                    } else
                    {
                        Engine.setColor(speedLineTopColor);
                    }
                    Engine.drawLine(GameConfig.centerX + Engine.fromFixed(dx * 20), GameConfig.centerY + Engine.fromFixed(dy * 20), GameConfig.centerX + speedLineShift + Engine.fromFixed(dx * length), GameConfig.centerY + Engine.fromFixed(dy * length));
                }
                if(Racer.impactTimer > 0)
                {
                    for(int line = 0; line < 6; line++)
                    {
                        // While the impact timer runs, every line gets a new random angle and
                        // length each frame and is drawn red.
                        speedLines[line][0] = Engine.random(0, Engine.angleRange);
                        speedLines[line][1] = Engine.random(0, 50);
                    }
                    for(int line = 0; line < 6; line++)
                    {
                        int dx = Engine.cos(speedLines[line][0]) << 4;
                        int dy = Engine.sin(speedLines[line][0]) << 4;
                        int length = (60 + speedLines[line][1]) / 10;
                        Engine.setColor(16711680);
                        Engine.drawLine(GameConfig.centerX + Engine.fromFixed(dx * 20), GameConfig.centerY + Engine.fromFixed(dy * 20), GameConfig.centerX + speedLineShift + Engine.fromFixed(dx * length), GameConfig.centerY + Engine.fromFixed(dy * length));
                    }
                }
                Engine.setClip(0, 0, cubicNumber, cubicCount);
            }
            if(player.speed >= fromDisplayUnits(210) && !effectsDisabled && particleColor != 0)
            {
                Engine.setColor(particleColor);
                for(int particle = 0; particle < 60; particle++)
                {
                    if(particles[particle][0] != -1)
                    {
                        int vx = particles[particle][2];
                        int vy = particles[particle][3];
                        int distance = Engine.sqrt((particles[particle][0] - cubicNumber / 2) * (particles[particle][0] - cubicNumber / 2)
                                + (particles[particle][1] - cubicCount / 2) * (particles[particle][1] - cubicCount / 2));
                        int halfHeight = cubicCount / 2;
                        int boost = Engine.fromFixed(player.speed) / 30;
                        // particles further from the centre move faster
                        if(distance > (halfHeight << 1) / 3)
                        {
                            boost += 3;
                        } else
                        if(distance > halfHeight / 3)
                        {
                            boost += 2;
                        } else
                        {
                            boost++;
                        }
                        if(vx > 0)
                        {
                            vx += boost;
                        } else
                        if(vx < 0)
                        {
                            vx -= boost;
                        }
                        if(vy > 0)
                        {
                            vy += boost;
                        } else
                        if(vy < 0)
                        {
                            vy -= boost;
                        }
                        int newX = vx + particles[particle][0];
                        int newY = vy + particles[particle][1];
                        // A particle that leaves the screen, or one marked -1 as unused, is
                        // respawned in the same slot.
                        if(newX >= 0 && newX < cubicNumber && newY >= 0 && newY < cubicCount)
                        {
                            particles[particle][0] = newX;
                            particles[particle][1] = newY;
                            Engine.drawLine(newX, newY, newX, newY);
                            continue;
                        }
                    }
                    spawnParticle(particle);
                }
            }
        }
    }
}
