package lv.synerix.signanywhere.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;
import com.sun.jna.win32.W32APITypeMapper;

/**
 * This interface provides access to MAPISendMail using JNA.
 * It allows the Windows Simple MAPI that is not supported by native Java.
 */
public interface WindowsMapi32 extends StdCallLibrary
{

    static final int RESULT_SUCCESS_SUCCESS = 0;
    static final int RESULT_MAPI_E_USER_ABORT = 1;
    static final int RESULT_MAPI_E_FAILURE = 2;
    static long MAPI_DIALOG = 0x00000008L;
    static long MAPI_LOGON_UI = 0x00000001L;

    /**
     * Loaded with UNICODE_OPTIONS so that String fields and arguments go out as wide strings,
     * matching MAPISendMailW and the W structures. If mapi32 cannot be loaded, initialising this
     * interface fails.
     */
    WindowsMapi32 INSTANCE = (WindowsMapi32) Native.load("mapi32", WindowsMapi32.class, W32APIOptions.UNICODE_OPTIONS);

    /**
     * The MAPISendMail function sends a mail message to an SMAPI mail program.
     *
     * @return success code(constants ending with _SUCCESS) or error code(constants starting with RESULT_MAPI_E_).
     */
    int MAPISendMailW(
            Pointer lhSession,
            WinDef.HWND ulUIParam,
            MapiMessageW lpMessage,
            WinDef.ULONG flFlags,
            WinDef.ULONG ulReserved);

    /**
     * The method to call the DLL and send the MAPI email
     *
     * @return result code
     */
    public static int sendMessage(
            String subject,
            String body,
            String fileName,
            String filePath)
    {
        // ByReference, so lpFiles is written as a pointer to this one structure. Together with
        // nFileCount of 1, it forms a one-element attachment array.
        MapiFileDescW.ByReference fileDescs = Structure.newInstance(MapiFileDescW.ByReference.class);
        fileDescs.ulReserved = new WinDef.ULONG(0);
        fileDescs.flFlags = new WinDef.ULONG(0);
        // As a ULONG, -1 has all bits set. Simple MAPI reads that as "do not place the attachment
        // inside the body text".
        fileDescs.nPosition = new WinDef.ULONG(-1);
        fileDescs.lpszFileName = fileName;
        fileDescs.lpszPathName = filePath;
        fileDescs.lpFileType = null;

        MapiMessageW message = Structure.newInstance(MapiMessageW.class);
        message.ulReserved = new WinDef.ULONG(0);
        message.lpszSubject = subject;
        message.lpszNoteText = body;
        message.lpOriginator = null;
        // No recipients are set, so the user picks them in the compose dialog that MAPI_DIALOG
        // opens.
        message.nRecipCount = new WinDef.ULONG(0);
        message.lpRecips = null;
        message.nFileCount = new WinDef.ULONG(1);
        message.lpFiles = fileDescs;
        // MAPI_DIALOG opens the compose window instead of sending at once. MAPI_LOGON_UI lets the
        // mail program ask for a logon, since no session is passed. Combined: 0x8 | 0x1 = 0x9.
        WinDef.ULONG flag = new WinDef.ULONG(MAPI_DIALOG | MAPI_LOGON_UI);

        // A null session and a null parent window mean the mail program makes its own session and
        // the dialog has no owner window. RESULT_MAPI_E_USER_ABORT means the user cancelled.
        return INSTANCE.MAPISendMailW(null, null, message, flag, new WinDef.ULONG(0));
    }

    /**
     * The Java-friendly minimal required representation of MapiFileDesc structure.
     */
    @Structure.FieldOrder(
            {
                "ulReserved", "flFlags", "nPosition", "lpszPathName", "lpszFileName", "lpFileType"
            }
    )
    class MapiFileDescW extends Structure
    {

        // W32APITypeMapper.DEFAULT maps the String fields to wide strings, in line with the W
        // function.
        public MapiFileDescW()
        {
            super(W32APITypeMapper.DEFAULT);
        }

        // Wraps native memory that already exists at p and copies it into the Java fields at once.
        public MapiFileDescW(Pointer p)
        {
            super(p, 0, W32APITypeMapper.DEFAULT);
            read();
        }

        public static class ByReference extends MapiFileDescW implements Structure.ByReference
        {
        }

        // Native layout follows the FieldOrder list, not the order these fields are declared in.
        public WinDef.ULONG ulReserved;
        public WinDef.ULONG flFlags;
        public WinDef.ULONG nPosition;
        public String lpszPathName;
        public String lpszFileName;
        public Pointer lpFileType;
    }

    /**
     * The Java-friendly minimal required representation of MapiMessage structure.
     */
    @Structure.FieldOrder(
            {
                "ulReserved", "lpszSubject", "lpszNoteText", "lpszMessageType", "lpszDateReceived",
                "lpszConversationID", "flFlags", "lpOriginator", "nRecipCount", "lpRecips", "nFileCount", "lpFiles"
            }
    )
    public static class MapiMessageW extends Structure
    {

        public MapiMessageW()
        {
            super(W32APITypeMapper.DEFAULT);
        }

        public MapiMessageW(Pointer p)
        {
            super(p, 0, W32APITypeMapper.DEFAULT);
            read();
        }

        public static class ByValue extends MapiMessageW implements Structure.ByValue
        {
        }

        public static class ByReference extends MapiMessageW implements Structure.ByReference
        {
        }

        public WinDef.ULONG ulReserved; // reserved, 0
        public String lpszSubject;      // message subject
        public String lpszNoteText;     // message text
        public String lpszMessageType;  // unreferenced, null
        public String lpszDateReceived; // unreferenced, null
        public String lpszConversationID; //unreferenced, null
        public WinDef.ULONG flFlags;             // unreferenced, ULONG so the padding is done nicely
        public Pointer lpOriginator;    // unreferenced, null
        public WinDef.ULONG nRecipCount; // recipient count, 0
        public Pointer lpRecips;        // recipient structure array, null
        public WinDef.ULONG nFileCount; // file count
        // ByReference, so this field is laid out as a pointer and the file structure is not
        // inlined.
        public MapiFileDescW.ByReference lpFiles;      // file description structure array
    }
}
