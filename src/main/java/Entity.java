/*
 * Holds three helpers. An Entity instance cycles through a frame sequence from its SpriteSheet,
 * can be placed against the screen edges, and draws into BaseCanvas.screenGraphics. drawPanel
 * fills a rectangle from nine sheet frames by clipped tiling. The static sound part keeps two
 * channels, each with at most one Player, the track number playing, its priority, and an end flag
 * set by the player's listener. updateSounds, called each frame, closes channels whose media
 * ended, so isPlaying then turns false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// 动画对象（简介界面的动画），九宫格面板，以及声音
public class Entity
{
    /**
     * Top-left position in pixels on the off-screen image.
     */
    public int x = 0;
    public int y = 0;

    private SpriteSheet sheet = null;
    /**
     * Refers to the sheet's own array of frame indices, not a copy.
     */
    private int[] animation = null;
    private int animationPos = 0;

    // ===== 声音：每个声道一个播放器 =====
    private static byte[][] sounds = null;
    private static final Player[] players = new Player[2];
    private static final int[] tracks = {-1, -1};
    private static final int[] priorities = new int[2];
    private static final boolean[] ended = new boolean[2];

    public void setSheet(SpriteSheet sheet)
    {
        this.sheet = sheet;
    }

    public SpriteSheet getSheet()
    {
        return sheet;
    }

    /**
     * setSheet must come first. Playback restarts at the first frame.
     */
    public void startAnimation(int anim)
    {
        animation = sheet.animations[anim];
        animationPos = 0;
    }

    public int currentFrame()
    {
        return animation[animationPos];
    }

    // 按锚点贴靠屏幕边缘，margin 为与边缘的距离
    public void setAlignment(int anchor, int margin)
    {
        // The size comes from the current frame. With screenWidth 176, w = 40 and margin 4:
        // HCENTER gives x = 68, RIGHT gives 132, and neither gives 4. HCENTER wins if both are
        // set.
        int w = sheet.frameWidth(currentFrame());
        int h = sheet.frameHeight(currentFrame());
        x = margin;
        y = margin;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x = (BaseCanvas.screenWidth - w) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x = BaseCanvas.screenWidth - margin - w;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y = (BaseCanvas.screenHeight - h) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y = BaseCanvas.screenHeight - margin - h;
        }
    }

    // 动画循环播放，每帧前进一步
    public void update()
    {
        // Wraps around: an animation of length 4 runs 0,1,2,3,0.
        animationPos = (animationPos + 1) % animation.length;
    }

    public void draw()
    {
        sheet.drawFrame(BaseCanvas.screenGraphics, currentFrame(), x, y, 0);
    }

    // 九宫格面板：中间平铺 centre，四边平铺边框，四角各画一次
    public static final void drawPanel(Graphics g, SpriteSheet sheet, int x0, int y0, int x1, int y1, int centre,
                                       int topLeft, int top, int topRight, int left, int right, int bottom,
                                       int bottomLeft, int bottomRight)
    {
        // Corner size is taken from topLeft for all edges and corners; x1 and y1 are exclusive.
        // With x0 = 0, x1 = 100 and w = 8, the top edge tiles 8..92. Corners are drawn last, over
        // the ends of the edge tiles.
        int w = sheet.frameWidth(topLeft);
        int h = sheet.frameHeight(topLeft);
        tile(g, sheet, centre, x0 + w, y0 + h, x1 - w, y1 - h);
        tile(g, sheet, top, x0 + w, y0, x1 - w, y0 + h);
        tile(g, sheet, bottom, x0 + w, y1 - h, x1 - w, y1);
        tile(g, sheet, left, x0, y0 + h, x0 + w, y1 - h);
        tile(g, sheet, right, x1 - w, y0 + h, x1, y1 - h);
        sheet.drawFrame(g, topLeft, x0, y0, 0);
        sheet.drawFrame(g, topRight, x1 - w, y0, 0);
        sheet.drawFrame(g, bottomLeft, x0, y1 - h, 0);
        sheet.drawFrame(g, bottomRight, x1 - w, y1 - h, 0);
    }

    private static void tile(Graphics g, SpriteSheet sheet, int frame, int x0, int y0, int x1, int y1)
    {
        // Saves the caller's clip so it can be restored. clipRect intersects with it, so tiles
        // stay inside both the area and the caller's clip, and the last tile in each row or column
        // is cut at x1 or y1.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x0, y0, x1 - x0, y1 - y0);
        for (int y = y0; y < y1; y += sheet.frameHeight(frame))
        {
            for (int x = x0; x < x1; x += sheet.frameWidth(frame))
            {
                sheet.drawFrame(g, frame, x, y, 0);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ===== 声音 =====
    public static final void initSounds(int count)
    {
        // Must come before loadSound. Calling it again discards all loaded sounds.
        sounds = new byte[count][];
    }

    public static final void loadSound(String pkg, int index)
    {
        // Reads pkg/index.wav. A missing resource stores null, and playTrack then skips that
        // track.
        sounds[index] = BaseCanvas.readEntry(pkg + "/" + index + ".wav");
    }

    // loop 为播放次数，0 为循环不停；声音关闭时不播放；声道上优先级更高的声音不被打断
    public static final void playTrack(int channel, int track, int loop, int volume, int priority)
    {
        if (!BaseCanvas.isSoundOn() || sounds == null || sounds[track] == null)
        {
            return;
        }
        // Only a strictly higher priority on a busy channel blocks. If priority 5 is playing, a
        // new 3 is dropped and a new 5 replaces it.
        if (tracks[channel] >= 0 && priorities[channel] > priority)
        {
            return;
        }
        // Closes the old player and resets its end flag before the new track is recorded.
        closeChannel(channel);
        tracks[channel] = track;
        priorities[channel] = priority;
        try
        {
            // The anonymous listener can only capture a final local.
            final int owner = channel;
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[track]), "audio/x-wav");
            players[channel] = player;
            player.realize();
            player.prefetch();
            // MMAPI treats -1 as endless looping; a positive count plays that many times.
            player.setLoopCount(loop == 0 ? -1 : loop);
            // The control is optional in MMAPI, so its absence only skips setting the volume.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                control.setLevel(volume);
            }
            player.addPlayerListener(new PlayerListener()
            {
                public void playerUpdate(Player source, String event, Object data)
                {
                    // Checking the source ignores end events from a player that has already been
                    // replaced on this channel.
                    if (PlayerListener.END_OF_MEDIA.equals(event) && source == players[owner])
                    {
                        ended[owner] = true;
                    }
                }
            });
            player.start();
        } catch (Exception e)
        {
            // 没有声音设备：声道照常记为播放中，游戏继续
        }
    }

    public static final boolean isPlaying(int channel)
    {
        // Stays true from playTrack until the channel is closed or stopSounds runs; a looping
        // track stays true.
        return tracks[channel] >= 0;
    }

    public static final void stopSounds()
    {
        // Players are stopped but not closed. They remain in players until the next playTrack or
        // releaseSounds closes them.
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                try
                {
                    players[i].stop();
                } catch (Exception e)
                {
                }
            }
            tracks[i] = -1;
        }
    }

    public static final void releaseSounds()
    {
        for (int i = 0; i < players.length; i++)
        {
            closeChannel(i);
        }
    }

    // 每帧调用：放完的声音关闭并空出声道
    public static final void updateSounds()
    {
        // The listener only sets a flag; the close and the reset of tracks happen here, on the
        // caller's thread.
        for (int i = 0; i < players.length; i++)
        {
            if (ended[i])
            {
                closeChannel(i);
            }
        }
    }

    private static void closeChannel(int channel)
    {
        if (players[channel] != null)
        {
            players[channel].close();
            players[channel] = null;
        }
        tracks[channel] = -1;
        ended[channel] = false;
    }
}
