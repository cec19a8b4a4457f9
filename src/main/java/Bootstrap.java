/*
 * Works out what the handset can do and stores the result as static settings in Core, then loads
 * settings, resources, strings and fonts. It also drives the MIDlet lifecycle through shared
 * static flags. attach(MIDlet, Display) stores the midlet and display, and creates the canvas only
 * when nothing is running yet. pauseApp sets resumePending so the next attach returns early.
 * updateState tears connections down and then either resumes or exits. exit unwinds the layer
 * stacks and reports destruction. initPlatform reads midlet and MainCanvas.display, so it must run
 * after attach(MIDlet, Display) has assigned them.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Has only static members, so every field here is one process-wide copy shared by the lifecycle
 * callbacks and the startup code.
 */
public final class Bootstrap
{

    static
    {
        // Both final View objects are built once when the class loads. lock is then the monitor
        // that showStartup waits on.
        imageBuffer = new View(64, 32);
        lock = new View(0);
    }

    /**
     * Detection runs in stages. It reads the identity strings and display capabilities, probes
     * which file API exists, and classifies the handset into Core.platformKind. A switch then
     * picks layoutMode and pointerMode, and per-kind blocks refine many flags. Later stages
     * override earlier ones, so the order of the blocks decides the final values. Only after
     * detection does it load settings, build fonts and apply the skin override.
     */
    public static void initPlatform()
    {
        // Called before any flag is assigned, so each value detected below is written after
        // resetState rather than being overwritten by it.
        Core.resetState();
        Core.cachedAppId = Core.loadAppId();
        Core.storageRoot = Core.loadStorageRoot();
        // The property and the two system properties below are lowercased into local copies when
        // present, so every later token test is case-insensitive and needs no null check.
        Core.uaProperty = midlet.getAppProperty("Operette-UA");
        String ua = "";
        if(Core.uaProperty != null)
            ua = Core.uaProperty.toLowerCase();
        String platformName = "";
        // The raw, un-lowercased string is kept in the static platform field because
        // buildDeviceInfo reports it as the device gave it.
        platform = Core.getSystemProperty("microedition.platform");
        if(platform != null)
            platformName = platform.toLowerCase();
        String model = "";
        String modelProperty = Core.getSystemProperty("device.model");
        if(modelProperty != null)
            model = modelProperty.toLowerCase();
        alphaLevels = MainCanvas.display.numAlphaLevels();
        Core.alphaSupported = alphaLevels > 2;
        Core.alphaShades = alphaLevels > 4;
        Core.hasPointerEvents = MainCanvas.instance.hasPointerEvents();
        Core.hasPointerMotion = MainCanvas.instance.hasPointerMotionEvents();
        // The second, identical probe runs only when the first returns false.
        Core.charsOk = Core.probeChars(new char[] {});
        if(!Core.charsOk)
            Core.charsOk = Core.probeChars(new char[] {});
        // 4 is the value kept when none of the probed FileConnection classes exists. The chain
        // stops at the first class found, giving 5, 1, 3 or 2.
        Core.fileApiType = 4;
        if(Core.hasClass("com.motorola.io.file.FileConnection"))
            Core.fileApiType = 5;
        else
        if(Core.hasClass("com.motorola.io.FileConnection"))
        {
            Core.fileApiType = 1;
            Core.motorolaIo = true;
        } else
        if(Core.hasClass("javax.microedition.io.file.FileConnection"))
        {
            if(platformName.indexOf("") == -1)
                platformName.indexOf("");
            Core.fileApiType = 3;
            // The emulator's openOutputStream(offset) cuts the file at the offset, so archives are rewritten through a copy.
            FileTransfer.preferInPlace = !platformName.startsWith("microemulator");
        } else
        if(Core.hasClass("com.siemens.mp.io.file.FileConnection"))
            Core.fileApiType = 2;
        // forceFileApi changes only the value in use. fileApiType keeps the detected one, and
        // buildDeviceInfo reports both values side by side.
        Core.fileApi = Core.forceFileApi ? 4 : Core.fileApiType;
        // Only the case where no FileConnection class was found marks the API unavailable here.
        // Some per-model checks further down also turn it off.
        Core.fileApiAvailable = Core.fileApiType != 4;
        // MIDlet.checkPermission returns 1 for allowed, 0 for denied and -1 for unknown. Only an
        // explicit grant sets the two read-permission fields.
        boolean mayRead = midlet.checkPermission("javax.microedition.io.Connector.file.read") == 1;
        Core.readPermission = mayRead;
        Core.readPermissionCopy = mayRead;
        // The factory is installed before initialized is set, so code that checks initialized
        // finds FileManager ready.
        FileManager.setFactory(new FileSystemFactory());
        initialized = true;
        // A match in the user-agent property sets kind 5 with sagemFlag true. The classification
        // chain below can still replace this kind, and its own kind-5 branch clears sagemFlag, so
        // the flag shows that the kind came from the user-agent.
        if(ua.indexOf("sagem") >= 0)
        {
            Core.platformKind = 5;
            Core.sagemFlag = true;
        }
        if(platformName.startsWith(""))
            Core.platformKind = 8;
        // Classify the handset family from the platform string, system properties and vendor classes
        if(platformName.startsWith("rim wireless"))
            Core.platformKind = 7;
        else
        if(platformName.indexOf("nokia") >= 0 || platformName.equals("siemens_sx1") || platformName.equals("sendo x") || platformName.equals("panasonic x700"))
            Core.platformKind = 0;
        else
        if(platformName.indexOf("palm") >= 0 && !platformName.startsWith("windows ce"))
            Core.platformKind = 6;
        else
        if(Core.hasClass(""))
            Core.platformKind = 2;
        else
        if(Core.hasClass("com.motorola.phonebook.PhoneBookRecord") || Core.hasClass("com.motorola.Dialer") || Core.hasClass("com.motorola.phone.Dialer") || Core.hasClass("com.motorola.graphics.j3d.Light") || Core.hasClass("com.motorola.lwt.ComponentScreen") || Core.hasClass("com.motorola.game.GameScreen") || Core.hasClass("com.motorola.funlight.FunLight") || Core.hasClass("com.motorola.multimedia.Lighting") || Core.hasClass("com.motorola.io.ConnectorEvent") || Core.hasClass("com.motorola.extensions.ScalableJPGImage") || Core.getSystemProperty("batterylevel") != null || Core.getSystemProperty("BatteryLevel") != null || Core.hasClass("com.mot.iden.multimedia.Lighting"))
            Core.platformKind = 1;
        else
        if(platformName.indexOf("sonyericsson") >= 0 || platformName.equals("symbian os") || platformName.startsWith("") || (Core.getSystemProperty("com.sonyericsson.IMEI") != null || Core.getSystemProperty("com.sonyericsson.imei") != null) && !platformName.startsWith("sonimxp3.20"))
            Core.platformKind = 3;
        else
        if(Core.hasClass("com.samsung.util.AudioClip") || Core.hasClass("com.samsung.util.LCDLight") || Core.hasClass("com.samsung.util.SM") || Core.hasClass("com.samsung.util.SMS") || Core.hasClass("com.samsung.util.Vibration") || model.startsWith(""))
            Core.platformKind = 4;
        else
        if(platformName.startsWith("sagem"))
        {
            Core.sagemFlag = false;
            Core.platformKind = 5;
        }
        // This is checked once and reused in the default switch branch, the kind-1 block and the
        // unclassified block.
        boolean jblend = Core.hasClass("com.jblend.util.Case");
        String profiles = Core.getSystemProperty("microedition.profiles");
        // The canvas size is read once and reused by every size test below.
        int width = MainCanvas.instance.getWidth();
        int height = MainCanvas.instance.getHeight();
        // colorCount and alphaLevels are kept in static fields because several exact-device
        // matches and buildDeviceInfo need them.
        colorCount = MainCanvas.display.numColors();
        String configuration = Core.getSystemProperty("microedition.configuration");
        boolean flag2 = configuration != null && configuration.indexOf("") >= 0;
        // Example: a 128-pixel-wide kind-0 handset is marked small, a 176-pixel one is not, and
        // kind 3 is never marked here whatever its width.
        if(width <= 128 && Core.platformKind != 3)
            Core.smallScreen = true;
        // Picks the base layoutMode and pointerMode for each kind. Any kind without its own case,
        // including unclassified handsets and kind 8, takes the default branch together with kind
        // 5.
        switch(Core.platformKind)
        {
        // The same class that marks motoIden in the kind-1 block selects layout 6 here. Otherwise
        // the layout is 5, and pointer mode 2 is set only when the canvas reports pointer events.
        case 1:
            if(Core.hasClass("com.mot.iden.multimedia.Lighting"))
                Core.layoutMode = 6;
            else
                Core.layoutMode = 5;
            if(Core.hasPointerEvents)
                Core.pointerMode = 2;
            break;

        // Starts from layout 3. A platform string containing "symbian" switches it to 0 before the
        // later alternatives are tried.
        case 3:
            if(platformName.indexOf("") == -1 && platformName.indexOf("") == -1)
                Core.nokiaWide = true;
            Core.layoutMode = 3;
            if(platformName.indexOf("symbian") >= 0)
                Core.layoutMode = 0;
            else
            if(platformName.indexOf("") >= 0)
                Core.layoutMode = 0;
            else
            if(platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
                Core.layoutMode = 10;
            else
            if(platformName.indexOf("") != -1)
            {
                Core.flagA = true;
                Core.flagB = true;
            }
            break;

        // Kind 4 always ends with layout 8. The model and user-agent tests only change
        // pointerMode, fontMode and nokiaWide.
        case 4:
            if(platformName.startsWith(""))
                Core.pointerMode = 2;
            if(model.endsWith(""))
                Core.fontMode = 1;
            Core.layoutMode = 8;
            if(ua.indexOf("") != -1)
                Core.nokiaWide = true;
            break;

        // Kind 2 starts from layout 7.
        case 2:
            Core.layoutMode = 7;
            if(platformName.startsWith(""))
                Core.layoutMode = 0;
            break;

        // Layout 2 is the fallback. Pointer mode 2 needs pointer events and no "emulator" in the
        // platform string, so an emulator keeps the default pointer mode even with touch input.
        case 5:
        default:
            Core.layoutMode = 2;
            if(Core.hasPointerEvents && platformName.indexOf("emulator") == -1)
                Core.pointerMode = 2;
            if(platformName.startsWith(""))
            {
                Core.nokiaWide = true;
                break;
            }
            if(Core.platformKind == 8 && platformName.startsWith(""))
                break;
            if(platformName.indexOf("motoq") >= 0)
            {
                Core.nokiaWide = false;
                Core.layoutMode = 10;
                Core.pointerMode = 2;
                Core.treoFlag = true;
                break;
            }
            if(platformName.indexOf("palm treo 700w") >= 0)
            {
                Core.nokiaWide = true;
                Core.layoutMode = 10;
                Core.treoFlag = true;
                break;
            }
            // && binds tighter than ||, so only the exact "jbed" platform also needs both sides
            // above 128. Example: a 128x160 screen fails that alternative, while the other four
            // alternatives qualify with no size check.
            if(jblend || platformName.equals("jbed-fastdac") || platformName.indexOf("windows") >= 0 || platformName.indexOf("intent") >= 0 || platformName.equals("jbed") && height > 128 && width > 128)
                Core.pointerMode = 2;
            break;

        // Kind 0 starts from layout 4. The listed models move to layout 10 with nokiaWide, and
        // pointer mode 2 again depends on pointer events.
        case 0:
            Core.layoutMode = 4;
            if(platformName.indexOf("") != -1 || platformName.indexOf("") != -1 || platformName.indexOf("") != -1 || platformName.indexOf("") != -1 || platformName.startsWith("nokia9300/") || platformName.startsWith("") || platformName.startsWith("nokia9500/"))
            {
                Core.layoutMode = 10;
                Core.nokiaWide = true;
            }
            // Reads the country-code property through System.getProperty directly, unlike the
            // other property reads, which go through Core.getSystemProperty.
            if(platformName.startsWith("nokian") || platformName.startsWith("") || System.getProperty("com.nokia.mid.countrycode") != null || platformName.startsWith("nokia6124") || platformName.startsWith("nokia6120") || platformName.startsWith("nokia6121") || platformName.startsWith("nokia5700") || platformName.startsWith("nokia6110") || platformName.startsWith("nokia5500"))
                Core.nokiaWide = true;
            if(platformName.startsWith(""))
                Core.nokiaWide = false;
            if(Core.hasPointerEvents)
                Core.pointerMode = 2;
            break;

        case 6:
            Core.layoutMode = 13;
            Core.nokiaWide = true;
            break;

        case 7:
            Core.layoutMode = 0;
            Core.nokiaWide = true;
            break;
        }
        // Applies only when the switch left the default branch's layout 2 in place, so a
        // kind-specific layout is never replaced here.
        if(Core.hasClass("com.sprintpcs.util.System") && Core.layoutMode == 2)
        {
            Core.layoutMode = 9;
            Core.nokiaWide = true;
        }
        // Example: width 128 sets narrowScreen, width 176 sets screen176, nokiaWide and a
        // 150-pixel menuWidth, and width 240 sets neither.
        if(Core.platformKind == 0)
        {
            if(width < 176)
                Core.narrowScreen = true;
            if(width == 176)
            {
                Core.screen176 = true;
                Core.nokiaWide = true;
                Core.menuWidth = 150;
            }
            if(width == 240 && height == 248 && flag2)
                Core.screen240x248 = true;
            if(platformName.startsWith("nokia"))
                Core.nokiaFlag = true;
            if(platformName.indexOf("3220") >= 0)
                Core.nokia3220 = true;
            if(platformName.startsWith("") && Cp1251Text.compareAfterSlash(platformName, "") <= 0 || platformName.startsWith("") && Cp1251Text.compareAfterSlash(platformName, "/04.60") <= 0 || platformName.startsWith("") && Cp1251Text.compareAfterSlash(platformName, "") <= 0 || platformName.startsWith("") && Cp1251Text.compareAfterSlash(platformName, "") <= 0)
                Core.nokiaOld = true;
            if(platformName.startsWith("") || platformName.startsWith(""))
                Core.nokiaSeries = true;
            if(platformName.startsWith("nokia3230/"))
                Core.nokia3230 = true;
            platformName.startsWith("nokia6280/");
            if(platformName.startsWith("nokia6600/"))
            {
                Core.nokia3230 = true;
                Core.nokia6600 = true;
                Core.nokiaFull = true;
            }
            if(platformName.startsWith("nokia6630/"))
            {
                Core.nokia6630 = true;
                // Only this model runs the firmware comparison. A negative compareAfterSlash
                // result turns the file API off even when the FileConnection probe found a class.
                if(Cp1251Text.compareAfterSlash(platformName, "/6.03.40") < 0)
                    Core.fileApiAvailable = false;
            }
            if(platformName.startsWith("nokia6260/") || platformName.startsWith("nokia6620/") || platformName.startsWith("nokia6670/"))
            {
                Core.nokia6600 = true;
                Core.nokiaFull = true;
            }
            if(platformName.startsWith("nokia6680/"))
                Core.nokia6680 = true;
            if(platformName.startsWith("nokia7610/"))
            {
                Core.nokia3230 = true;
                Core.nokia6600 = true;
                Core.nokiaFull = true;
            }
            if(platformName.startsWith("nokia7710/"))
            {
                Core.nokia7710 = true;
                Core.nokia3230 = true;
                Core.nokia6600 = true;
                Core.nokiaFull = true;
            }
            if(platformName.startsWith("nokia9300/") || platformName.startsWith("") || platformName.startsWith("nokia9500/"))
            {
                Core.nokia6600 = true;
                Core.nokiaFull = true;
                Core.nokia9300 = true;
            }
            if(platformName.startsWith(""))
                Core.nokia9300 = true;
            // These models mark both nokiaTouch and touchAvailable, while the narrower models in
            // the next test set only nokiaSmall.
            if(platformName.startsWith("") || platformName.startsWith("nokian82/") || platformName.startsWith("") || platformName.startsWith("nokian79-1/"))
            {
                Core.nokiaTouch = true;
                Core.touchAvailable = true;
            }
            if(platformName.startsWith("nokian72/") || platformName.startsWith("nokian70/") || platformName.startsWith("nokian70-1/"))
                Core.nokiaSmall = true;
            Core.sysPrefix = "";
            Core.sysSuffix = "";
        }
        // Width 176 or less sets both narrowScreen and smallFlag for kind 3. Unlike kind 0,
        // exactly 176 counts as narrow here.
        if(Core.platformKind == 3)
        {
            if(width <= 176)
                Core.narrowScreen = true;
            if(platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
            {
                Core.sonyFlag = true;
                if(platformName.indexOf("") < 0)
                    Core.sonyExtra = true;
            }
            if(platformName.indexOf("") >= 0)
            {
                Core.samsungFlag = true;
                Core.symbianFlag = true;
                Core.nokiaFull = true;
            }
            if(platformName.indexOf("symbian") >= 0)
            {
                Core.symbianFlag = true;
                Core.nokiaFull = true;
            }
            // The size limit 2475 applies only when the multipart messaging class is present and
            // the AMMS GlobalManager class is absent.
            if(Core.hasClass("javax.wireless.messaging.MultipartMessage") && !Core.hasClass("javax.microedition.amms.GlobalManager"))
                Core.maxMsgSize = 2475;
            if(platformName.startsWith("sonyericssonp1") || platformName.startsWith("sonyericssonm600"))
            {
                Core.sysPrefix = "";
                Core.sysSuffix = "";
            }
            if(width <= 176)
                Core.smallFlag = true;
        }
        // Example: width 176 sets motoSmall, width 240 sets motoLarge, and width 200 sets neither.
        // maxMsgSize 1024 here replaces any earlier value.
        if(Core.platformKind == 1)
        {
            Core.motoFlag = true;
            Core.maxMsgSize = 1024;
            Core.menuHeight = 290;
            if(width <= 176)
                Core.motoSmall = true;
            if(width >= 240)
                Core.motoLarge = true;
            if(platformName.indexOf("symbian") >= 0)
            {
                Core.symbianFlag = true;
                Core.nokiaFull = true;
            }
            if(jblend)
            {
                Core.alphaSupported = false;
                Core.alphaShades = false;
                Core.sysPrefix = "";
                Core.sysSuffix = "";
            }
            // This lighting class sets the whole group of iden flags at once, including
            // noBoldFonts, which later makes every bold fontTable slot plain.
            if(Core.hasClass("com.mot.iden.multimedia.Lighting"))
            {
                Core.motoIden = true;
                Core.nokiaFull = true;
                Core.motoDual = true;
                Core.motoExtra1 = true;
                Core.noBoldFonts = true;
                Core.motoExtra3 = true;
                Core.motoExtra4 = true;
            }
        }
        // Kind 4 always ends with symFlagF and motoLarge set. The other flags need exact width,
        // height, colour and alpha matches, so a screen one pixel off matches none of them.
        if(Core.platformKind == 4)
        {
            if(model.indexOf("") != -1)
                Core.modelFlagA = true;
            if(model.startsWith(""))
            {
                Core.modelFlagB = true;
                Core.fontMode = 2;
            }
            if(model.endsWith("") || model.startsWith("") || platformName.startsWith("") || platformName.startsWith(""))
            {
                Core.hasPointerEvents = false;
                Core.hasPointerMotion = false;
            }
            if(platformName.equals("") && alphaLevels == 2 && flag2 && width == 240 && height == 286 && colorCount == 65536)
            {
                Core.symFlagC = true;
                Core.maxMsgSize = 256;
            }
            if(width == 240 && height == 279 && colorCount == 65536 && alphaLevels == 256 && flag2)
                Core.symFlagD = true;
            if(width <= 176 && alphaLevels == 2)
                Core.symFlagE = true;
            Core.symFlagF = true;
            if(width == 320 && height == 186 && colorCount == 65536 && alphaLevels == 65536)
            {
                Core.symFlagG = true;
                Core.symFlagH = true;
            }
            if(width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160)
                Core.motoIden = true;
            Core.motoLarge = true;
            if(platformName.startsWith(""))
                Core.symFlagI = true;
            if(platformName.startsWith("") || ua.indexOf("") != -1 || ua.indexOf("") != -1)
                Core.fileApiAvailable = false;
            if(ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("spha800") != -1 || ua.indexOf("spha900") != -1)
                Core.treoFlag = true;
            if(platformName.startsWith(""))
            {
                Core.symFlagJ = true;
                Core.maxMsgSize = 1024;
            }
        }
        if(platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
        {
            Core.screen240x248 = true;
            Core.platformKind = 2;
        } else
        if(Core.platformKind == 2)
        {
            Core.siemensFlag = true;
            Core.motoExtra1 = true;
            Core.nokiaFull = true;
            Core.treoFlag = true;
            Core.siemensFlag2 = true;
            if(width < 176)
                Core.narrowScreen = true;
            if(platformName.indexOf("") >= 0)
                Core.siemensFlag3 = true;
            Core.siemensSomething = platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0;
            if(Core.siemensSomething)
                Core.siemensFlag4 = true;
            if(platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0)
                Core.touchAvailable = true;
        }
        if(Core.platformKind == 8 && platformName.startsWith(""))
        {
            Core.motoFlag = true;
            Core.touchMode = true;
        }
        // Kind 6 gets a fixed 79-pixel menuWidth. siemensFlag2 is added only when the canvas
        // reports no double buffering.
        if(Core.platformKind == 6)
        {
            Core.treoFlag = true;
            Core.treoFlag2 = true;
            Core.palmFlagA = true;
            Core.symFlagG = true;
            Core.symFlagH = true;
            Core.touchAvailable = true;
            Core.motoSmall = true;
            Core.palmFlagB = true;
            Core.nokia3220 = true;
            Core.menuWidth = 79;
            if(!MainCanvas.instance.isDoubleBuffered())
                Core.siemensFlag2 = true;
        }
        // Platforms whose string starts with "windows ce" turn cacheFlag off whatever their kind.
        // The unclassified block handles the same prefix again.
        if(platformName.startsWith("windows ce"))
        {
            Core.winCeFlag = true;
            Core.cacheFlag = false;
        }
        boolean skipMessagingProbe = false;
        if(Core.platformKind == 7)
        {
            Core.sysPrefix = "";
            Core.sysSuffix = "";
            Core.rimFlag = true;
            Core.touchMode = true;
            Core.palmFlagA = true;
            Core.touchAvailable = true;
            skipMessagingProbe = true;
        }
        // -1 is the kind left when nothing classified the handset. Exact platform strings and
        // screen sizes pick flags for those devices one at a time.
        if(Core.platformKind == -1)
        {
            if(platformName.startsWith(""))
                Core.touchMode = true;
            if(platformName.startsWith("windows ce"))
            {
                Core.screen240x248 = true;
                if(!Core.hasPointerEvents || platformName.indexOf("palm treo 700w") >= 0)
                    Core.touchMode = true;
                Core.treoFlag2 = true;
            }
            if(platformName.indexOf("microemulator") != -1)
            {
                Core.microEmu = true;
                Core.cacheEnabled = false;
                Core.microEmuFlag = true;
            }
            if(jblend)
            {
                Core.motoFlag = true;
                // && binds tighter than ||, so only the 320x186 alternative also needs the
                // platform-string match. Canvases of 240x268 and 320x250 qualify on size alone.
                if(platformName.equals("") && width == 320 && height == 186 || width == 240 && height == 268 || width == 320 && height == 250)
                {
                    Font smallPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    Font smallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    Font largeBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    // Compare bold and plain glyph widths to pick the font handling
                    if(smallBold.stringWidth(Core.getText(7)) <= smallPlain.stringWidth(Core.getText(7)))
                    {
                        if(smallBold.stringWidth(Core.getText(7)) <= largeBold.stringWidth(Core.getText(7)))
                        {
                            // When bold small text is no wider than plain small or bold large
                            // text, fontFlag is set and a 6 by 2048 table is built with all 12288
                            // entries set to -1.
                            Core.fontFlag = true;
                            Core.pixelTable = new byte[6][2048];
                            for(int i = 0; i < 6; i++)
                            {
                                for(int i1 = 0; i1 < 2048; i1++)
                                    Core.pixelTable[i][i1] = -1;

                            }

                        } else
                        {
                            Core.noBoldFonts = true;
                        }
                    }
                }
            } else
            if(platformName.equals(""))
            {
                Core.screen240x248 = true;
                if(width == 128 && height == 129)
                    Core.smallScreenFlag = true;
            }
            if(platformName.equals("jbed"))
            {
                Core.jbedFlag = true;
                Core.jbedFlag2 = true;
                // Example: 128x110 and 128x142 set smallScreenFlag, but 128x128 does not.
                if(width == 128 && (height == 110 || height == 142))
                    Core.smallScreenFlag = true;
                if(ua.startsWith("semc-venus"))
                    Core.fontMode = 1;
            }
            if(platformName.equals("jbed-fastdac"))
            {
                Core.jbedFlag = true;
                // touchMode is set unless the canvas reports pointer events and Core.pointerFlag
                // is also true.
                if(!Core.hasPointerEvents || !Core.pointerFlag)
                    Core.touchMode = true;
                Core.screen240x248 = true;
                Core.maxMsgSize = 260;
            }
            if(platformName.equals("intent jte"))
            {
                if(!Core.hasPointerEvents)
                    Core.touchMode = true;
                Core.intentFlag = true;
            }
            // Needs 65536 colours and 256 alpha levels. Inside that, a 240x325 canvas with the
            // configuration match forces both pointer flags true, and 480x762 selects layout 0
            // with bigScreenFlag.
            if(platformName.equals("jbed-fastbcc") && colorCount == 65536 && alphaLevels == 256)
            {
                Core.jbedFlag = true;
                if(width == 240 && height == 325 && flag2)
                {
                    Core.fontMode = 2;
                    Core.hasPointerEvents = true;
                    Core.hasPointerMotion = true;
                } else
                if(width == 480 && height == 762)
                {
                    Core.layoutMode = 0;
                    Core.bigScreenFlag = true;
                }
            }
            // This exact platform string switches on touchMode and layout 0 regardless of what the
            // canvas reported.
            if(platformName.equals("microemulator-android"))
            {
                Core.motoExtra1 = true;
                Core.nokia6600 = true;
                Core.fontMode = 1;
                Core.layoutMode = 0;
                Core.touchMode = true;
            }
            Core.motoLarge = ua.indexOf("") < 0;
            if(platformName.startsWith("maui") || platformName.startsWith(""))
                Core.touchAvailable = true;
            if(platformName.startsWith(""))
                Core.symFlagI = true;
            if(platformName.startsWith(""))
            {
                Core.hasPointerEvents = false;
                Core.hasPointerMotion = false;
            }
            if(platformName.startsWith("htc touch diamond p3700") || platformName.startsWith("") || platformName.startsWith(""))
                Core.fontMode = 2;
            if(platformName.startsWith(""))
            {
                Core.bigScreenFlag = true;
                Core.touchAvailable = true;
            }
            platformName.startsWith("");
            if(platformName.startsWith("amoi8512"))
                Core.amoiFlag = true;
            if(platformName.startsWith("blackberry"))
                Core.palmFlagA = true;
        }
        // Matches either the carrier utility class or a profiles string containing
        // "SPRINTPCS-1.0". profiles is null-checked because the property may be absent.
        if(Core.hasClass("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0)
        {
            if(platformName.endsWith("") || platformName.endsWith(""))
            {
                Core.layoutMode = 0;
                Core.screen240x248 = true;
                Core.palmFlagA = true;
            }
            Core.jbedFlag2 = true;
            skipMessagingProbe = true;
            if(Core.platformKind == -1)
            {
                // Example: 176x177, 176x182 or 128x136 on an unclassified handset sets motoFlag,
                // and a 176x185 canvas with 65536 colours and 256 alpha levels loses alphaShades.
                if(width == 176 && (height == 177 || height == 182) || width == 128 && height == 136)
                    Core.motoFlag = true;
                if(width == 176 && height == 185 && colorCount == 65536 && alphaLevels == 256)
                    Core.alphaShades = false;
                if(MainCanvas.instance.hasRepeatEvents() && alphaLevels == 256)
                    Core.treoFlag = true;
            }
        }
        // Both messaging classes must exist for messagingFlag to be true.
        if(!skipMessagingProbe)
            Core.messagingFlag = Core.hasClass("javax.wireless.messaging.MessageConnection") && Core.hasClass("javax.wireless.messaging.TextMessage");
        // These two user-agent tokens set touchAvailable, and for them the sprite-transform probe
        // is not run.
        if(ua.indexOf("spha900") != -1 || ua.indexOf("spha920") != -1)
        {
            Core.spha900Flag = true;
            Core.touchAvailable = true;
        } else
        {
            ImageUtils.probeSpriteTransform();
        }
        // Runs after every per-device choice, so a large canvas always ends with fontMode 2.
        // Example: 480x762 matches on width, and 360x640 matches on height. fontModeCopy then
        // records this final value.
        if(width >= 480 || height >= 640)
            Core.fontMode = 2;
        Core.fontModeCopy = Core.fontMode;
        // Settings and layout are initialised from the detected flags. Resources load only when
        // not preloaded, and then the saved settings, graphics and strings are loaded in that
        // order.
        Core.initSettings();
        Core.initLayout();
        if(!Core.resourcesPreloaded)
        {
            Core.loadResource("");
            Core.loadResource("");
            Core.loadResource("");
        }
        Core.loadSettings();
        Core.loadGraphics();
        Core.loadStrings();
        if(Core.customFonts)
        {
            BitmapFont.loadFonts();
        }
        // Builds the version string here, so Core.productName, productEdition and productChannel
        // must already hold their values.
        buildVersionString();
        // The six proportional fonts are stored as pairs for small, medium and large, with plain
        // at the even index and bold, or plain when noBoldFonts is set, at the odd index. Example:
        // index 3 is the medium bold slot.
        int boldStyle = Core.noBoldFonts ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
        Core.fontTable = new Font[6];
        Core.fontTable[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Core.fontTable[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
        Core.fontTable[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Core.fontTable[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
        Core.fontTable[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Core.fontTable[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);
        Core.applyFonts();
        // layoutA and layoutB both start from the detected layout. A skin then replaces layoutMode
        // and layoutA with 15, but layoutB keeps the detected value.
        Core.layoutA = Core.layoutMode;
        Core.layoutB = Core.layoutMode;
        // Skin mode 1 falls back to 0 when its resource is missing, and mode 0 leaves the detected
        // layout in place.
        if(Core.skinMode == 1 && !Core.hasResource(""))
            Core.skinMode = 0;
        if(Core.skinMode != 0)
        {
            Core.layoutMode = 15;
            Core.layoutA = 15;
        }
    }

    /**
     * Resets the canvas first, then runs a StartupTask for the given view on a thread started
     * through Core.startThread.
     */
    public static void attach(View view)
    {
        MainCanvas.instance.reset();
        Core.startThread(new StartupTask(view));
    }

    /**
     * Stores the midlet and display on every call. It then restores the canvas if an alert had
     * taken the screen. A call after pauseApp only clears resumePending, and a canvas is created
     * only when nothing is running.
     */
    public static void attach(MIDlet midlet1, Display display1)
    {
        midlet = midlet1;
        MainCanvas.display = display1;
        // The instance check covers the first call, when no canvas exists yet and there is nothing
        // to restore.
        if(MainCanvas.instance != null && (alertShowing || MainCanvas.display.getCurrent() instanceof Alert))
        {
            setAlertShowing(false);
            MainCanvas.instance.repaint();
            MainCanvas.display.setCurrent(MainCanvas.instance);
        }
        if(resumePending)
        {
            resumePending = false;
            return;
        }
        if(running)
        {
            return;
        } else
        {
            running = true;
            started = true;
            new MainCanvas();
            return;
        }
    }

    /**
     * Showing an alert clears the current displayable with setCurrent(null). The next attach sees
     * alertShowing and puts the canvas back.
     */
    public static void setAlertShowing(boolean showing)
    {
        alertShowing = showing;
        if(showing)
            MainCanvas.display.setCurrent(null);
    }

    /**
     * Suspending stops activity, closes connections and saves. When Core.skipCleanup is false, the
     * per-feature cleanup runs whether or not suspend is true. A suspend that cannot resume ends
     * in exit.
     */
    public static void updateState(boolean suspend, boolean flag1)
    {
        suspended = suspend;
        if(suspend)
        {
            Core.setActive(false);
            Core.stopAll();
            Audio.stop();
            // Keeps running true during suspension, so a later attach returns before creating a
            // second canvas.
            running = true;
            Protocol.closing = true;
            // nullToEmpty runs first, so Protocol.convert always receives a non-null string for
            // both saved fields.
            Core.savedFields[0] = Protocol.convert(Cp1251Text.nullToEmpty(Core.savedFields[0]));
            Core.savedFields[1] = Protocol.convert(Cp1251Text.nullToEmpty(Core.savedFields[1]));
            // The mount close and the temp-file deletion each have their own catch, so a failure
            // in the first still lets the second run and the protocol shutdown follow.
            try
            {
                FileMountTable.closeAll();
            }
            catch(Throwable throwable) { }
            try
            {
                FileManager.deleteTempFiles();
            }
            catch(Throwable throwable1) { }
            Protocol.flush(true);
            TaskQueue.stopAllTasks(false);
            TaskQueue.stopTimer(false);
            Protocol.shutdown(true);
        }
        if(!Core.skipCleanup)
        {
            // Each active feature is checked through its own flag. A pending request only has its
            // id reset to -1, while streams, transfers, links, players and recorders are closed or
            // stopped.
            if(Core.requestPending)
                Core.requestId = -1;
            if(Core.streamActive)
                Core.closeStream(true);
            if(Core.transferActive)
                Core.endTransfer("", Core.transferName);
            if(Core.downloadActive)
                Core.stopDownload();
            if(Core.pollingActive)
                Core.stopPolling();
            if(Core.primaryLink != null && Core.primaryLink.open)
                Core.closeLink(Core.primaryLink.handle, true);
            if(Core.secondaryLink != null && Core.secondaryLink.open)
                Core.closeLink(Core.secondaryLink.handle, true);
            if(Core.playerActive)
                Core.stopPlayer();
            if(Core.recorderActive)
                Core.stopRecorder();
            if(Core.lightActive)
                Core.stopLight();
        }
        // Settings are saved before the resume decision, so exit also runs with the settings
        // already stored.
        if(suspend)
        {
            Core.saveSettings();
            if(!Core.canResume())
            {
                exit();
                return;
            }
            Core.resume();
        }
    }

    /**
     * Marks the pause, so the next attach(MIDlet, Display) clears the mark and returns without
     * re-creating anything. Background tasks stop only when Core.backgroundTasks is set.
     */
    public static void pauseApp()
    {
        resumePending = true;
        if(Core.backgroundTasks)
            TaskQueue.stopAllTasks(true);
        if(Core.lightActive)
            Core.stopLight();
    }

    /**
     * Protocol versions below 160 may show the splash and wait for loading. Versions 160 and above
     * instead send command 1 carrying a random hex value when Core.tokens[1] is still null.
     */
    public static void showStartup(View view)
    {
        if(Core.protocolVersion < 160 && Core.showSplash)
        {
            view.show(Core.getText(40), null, null);
            // Waits in one-second slices on lock and re-checks Core.loading after each one, so an
            // early wake-up goes back to waiting until loading ends.
            while(Core.loading) 
                Core.waitOn(lock, 1000);
            MainCanvas.showPage(LayerStack.findWithFlag(8, LayerStack.currentIndex));
        }
        if(Core.protocolVersion >= 160 && Core.tokens[1] == null)
        {
            byte bytes[] = new byte[32];
            Core.fillRandomBytes(bytes);
            // With a 32-byte buffer, min(32, 128) is 32, so every byte is encoded and the string
            // has 64 hex digits.
            int i = Core.min(bytes.length, 128);
            StringBuffer hex = new StringBuffer();
            // Hex-encode the random bytes, two digits per byte
            for(int j = 0; j < i; j++)
            {
                // Masking with 255 turns a negative byte into 0 to 255. Example: byte 10 gives "0"
                // plus "a", which is "0a", and byte -1 gives "ff".
                if((255 & bytes[j]) < 16)
                    hex.append('0');
                hex.append(Integer.toString(255 & bytes[j], 16));
            }

            Core.sendCommand(null, 1, hex.toString(), true);
        }
    }

    /**
     * Removes screens from the last layer stack down to index 0 while the canvas is ready. It then
     * stops the canvas and saves its settings unless intentFlag is set, clears running and reports
     * destruction to the platform.
     */
    public static void exit()
    {
        if(LayerStack.stacks != null && MainCanvas.ready)
        {
            LayerStack.currentIndex = LayerStack.stacks.length - 1;
            boolean reachedFirst = false;
            // The walk ends once index 0 has been visited. Example with three stacks: index 2
            // fails, 1 succeeds and restarts at 2, 2 fails, 1 fails, then index 0 is tried once
            // and the loop ends.
            while(LayerStack.currentIndex >= 0 && !reachedFirst)
            {
                reachedFirst = LayerStack.currentIndex == 0;
                // A closed screen restarts the walk from the top of the stack
                if(LayerStack.removeCurrent(true))
                    LayerStack.currentIndex = LayerStack.stacks.length - 1;
                else
                    LayerStack.currentIndex--;
            }
        }
        if(!Core.intentFlag)
        {
            MainCanvas.instance.stop();
            Core.saveState(MainCanvas.instance.settings);
        }
        running = false;
        midlet.notifyDestroyed();
    }

    /**
     * Builds three newline-separated lines. The first holds the product name, " hifi", and the
     * edition and channel, each preceded by a space only when non-empty. The second is the raw
     * platform string. The third reads like "240*320;256;65536" and is followed by kind, detected
     * file API and file API in use, for example "0/3/3".
     */
    public static void buildDeviceInfo()
    {
        StringBuffer info = (new StringBuffer(Core.productName)).append(" hifi").append(Cp1251Text.isEmpty(Core.productEdition) ? "" : " ").append(Cp1251Text.nullToEmpty(Core.productEdition)).append(Cp1251Text.isEmpty(Core.productChannel) ? "" : " ").append(Cp1251Text.nullToEmpty(Core.productChannel));
        // StringBuffer.append writes "null" when the platform property was absent.
        Core.deviceInfo = info.append("").append('\n').append(platform).append('\n').append(MainCanvas.instance.getWidth()).append('*').append(MainCanvas.instance.getHeight()).append(';').append(alphaLevels).append(';').append(colorCount).append('\n').append(Core.platformKind).append('/').append(Core.fileApiType).append('/').append(Core.fileApi).toString();
    }

    /**
     * Joins the product name, the fixed build segment, the edition, "/" and the channel through
     * Cp1251Text.concat5.
     */
    public static void buildVersionString()
    {
        Core.versionString = Cp1251Text.concat5(Core.productName, "/4.2.14912/hifi/", Core.productEdition, "/", Core.productChannel);
    }

    /**
     * Assigned by attach(MIDlet, Display) and used for the app property, the permission check and
     * notifyDestroyed.
     */
    public static MIDlet midlet;
    /**
     * Guards canvas creation in attach. exit clears it, and updateState sets it when suspending.
     */
    public static boolean running;
    public static boolean suspended;
    /**
     * Set through setAlertShowing and read by attach to decide whether to restore the canvas.
     */
    public static boolean alertShowing;
    /**
     * Set by pauseApp and consumed by the next attach(MIDlet, Display).
     */
    public static boolean resumePending;
    public static int alphaLevels;
    public static int colorCount;
    public static String platform;
    public static final View lock;
    /**
     * Set together with running in attach, but unlike running it is not cleared by exit.
     */
    public static boolean started;
    /**
     * Set once initPlatform has installed the file-system factory.
     */
    public static boolean initialized;
    public static final View imageBuffer;
}
