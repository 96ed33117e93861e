package phone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Stand-in for the phone: starts the app in Robolectric and takes typed commands from a person.
 * Started by stubs/phone.sh; each run is a new install (its data lives while it runs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Phone {
    private static final String HELP = "命令：screen | tap <文字> | type <输入框提示> <内容> | back | wait [秒] | "
            + "shot <文件.png> | pick <文件路径> | date <年-月-日> | time <时:分> | rate <评分项> <星数> | choose <选项> | item <列表项> | slide <滑块> <数值> | error <输入框提示> | push <文件路径> | location <纬度> <经度> | camera [图片路径] | network on|off | allow | deny | shade | notification <文字>[ | 按钮] | home | resume | close | reopen | quit";

    private static final String END = "\u0004";

    public static void main(String[] args) throws Exception {
        // The server (unless one runs already) comes up before the phone, so the app finds it from its start.
        StandInServer.ensureRunning();
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void use() throws Exception {
        Screen screen = new Screen().open();
        print(screen);
        System.out.println(HELP);
        // Lines are read on their own thread; between commands the app keeps running in real time.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The input ended.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        boolean closed = false;
        for (String line; !END.equals(line = lines.poll(50, TimeUnit.MILLISECONDS)); ) {
            if (line == null) {
                screen.tick();
                continue;
            }
            String[] words = line.trim().split("\\s+", 3);
            String command = words[0];
            try {
                switch (command) {
                    case "": continue;
                    case "quit": screen.close(); return;
                    case "screen": break;
                    case "tap": screen.tap(line.trim().substring(4).trim()); break;
                    case "type": screen.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": if (screen.back()) break; closed = true; System.out.println("应用已关闭"); continue;
                    case "wait": screen.waitFor(words.length > 1 ? (long) (Double.parseDouble(words[1]) * 1000) : 1000); break;
                    case "pick": screen.pick(line.trim().substring(4).trim()); break;
                    case "date": { LocalDate day = LocalDate.parse(words[1]); screen.date(day.getYear(), day.getMonthValue(), day.getDayOfMonth()); break; }
                    case "time": { LocalTime at = LocalTime.parse(words[1]); screen.time(at.getHour(), at.getMinute()); break; }
                    case "rate": screen.rate(words[1], Integer.parseInt(words[2])); break;
                    case "choose": screen.choose(line.trim().substring(6).trim()); break;
                    case "item": screen.item(line.trim().substring(4).trim()); break;
                    case "slide": screen.slide(words[1], Integer.parseInt(words[2])); break;
                    case "error": System.out.println("〔输入框提示〕" + screen.error(line.trim().substring(6).trim())); continue;
                    case "push": System.out.println("已放入手机的下载文件夹：" + Device.push(line.trim().substring(5).trim()).getName()); continue;
                    case "shade": for (String item : Shade.list()) System.out.println("〔通知〕" + item); continue;
                    case "notification": { String[] parts = line.trim().substring(12).trim().split("\\s*\\|\\s*", 2);
                        Shade.tap(screen, parts[0], parts.length > 1 ? parts[1] : null); closed = false; break; }
                    case "location": screen.location(Double.parseDouble(words[1]), Double.parseDouble(words[2])); System.out.println("定位：" + words[1] + "," + words[2]); continue;
                    case "network": screen.network(!"off".equals(words[1])); System.out.println("网络：" + words[1]); continue;
                    case "camera": screen.camera(words.length > 1 ? line.trim().substring(6).trim() : null); break;
                    case "allow": screen.permissions(true); break;
                    case "deny": screen.permissions(false); break;
                    case "home": screen.background(); System.out.println("应用在后台"); continue;
                    case "resume": screen.foreground(); break;
                    case "shot": screen.screenshot(words[1]); System.out.println("已保存 " + words[1]); break;
                    case "close": screen.close(); closed = true; System.out.println("应用已关闭"); continue;
                    case "reopen": screen = closed ? screen.open() : screen.reopen(); closed = false; break;
                    default: System.out.println(HELP); continue;
                }
            } catch (RuntimeException error) {
                System.out.println("! " + error.getMessage());
            }
            if (!closed) print(screen);
        }
        screen.close();
    }

    private static void print(Screen screen) {
        System.out.println("────────");
        for (String text : screen.texts()) System.out.println(text);
        for (String link : screen.handedOn()) System.out.println(link);
        String toast = screen.toast();
        if (toast != null) System.out.println("〔提示〕" + toast);
        System.out.println("────────");
        System.out.flush();
    }
}
