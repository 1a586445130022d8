/*
 * Process-wide static state shared across the app: the session id sent with server requests,
 * string-keyed tables of FreeTime and FreeArea lists, the bound Target list, a queue of AMsg
 * messages, a SoundPool with its sound ids, the screen size and a heart timer. Every field is
 * public and static, so all code in the process reads and writes the same instances for the life
 * of the process, with no synchronization here.
 */
package com.fenrezo.csr.global;

import android.media.AudioManager;
import android.media.SoundPool;

import com.fenrezo.csr.msg.AMsg;
import com.fenrezo.csr.widget.AlertDialogMultiLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

public class Info {
    public static String sessionId = "";
    public static Map<String, List<FreeTime>> freeTimeTBL = new HashMap<String, List<FreeTime>>();
    public static Map<String, List<FreeArea>> freeAreaTBL = new HashMap<String, List<FreeArea>>();
    public static ArrayList<Target> targetList = new ArrayList<Target>();;
    public static UserInfo User = new UserInfo();
    public static AlertDialogMultiLogin alertDialogMultiLogin = null;
    /**
     * A LinkedList used as a Queue offers at the tail and polls from the head, so messages come
     * out first in, first out.
     */
    public static Queue<AMsg> msgTBL = new LinkedList<AMsg>();
    /**
     * 音乐播放器部分
     */
    public final static int PRIORITY = 1;

    private final static int SRC_QUALITY = 0;

    public static boolean is_auto_connect = false;

    /**
     * Built when the class loads, this pool plays at most three sounds at once on the music
     * stream; 0 is the usual value for the quality argument.
     */
    public static SoundPool mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, SRC_QUALITY);

    public static int soundID;

    public static int soundClientID;

    public static int screenWidth;

    public static int screenHeight;

    public static int msgNumber = 0;
    public static boolean onShot = false;

	public static Timer heartTimer = null;
}
