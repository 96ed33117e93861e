package phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the phone: starts the app in Robolectric and takes typed commands from a person.
 * Started by stubs/phone.sh; each run is a new install (its data lives while it runs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Phone {
    private static final String HELP = "命令：screen | tap <文字> | type <输入框提示> <内容> | back | wait [秒] | "
            + "shot <文件.png> | close | reopen | quit";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void use() throws Exception {
        Screen screen = new Screen().open();
        print(screen);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean closed = false;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            String command = words[0];
            try {
                switch (command) {
                    case "": continue;
                    case "quit": screen.close(); return;
                    case "screen": break;
                    case "tap": screen.tap(line.trim().substring(4).trim()); break;
                    case "type": screen.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": screen.back(); break;
                    case "wait": screen.waitFor(words.length > 1 ? (long) (Double.parseDouble(words[1]) * 1000) : 1000); break;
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
        String toast = screen.toast();
        if (toast != null) System.out.println("〔提示〕" + toast);
        System.out.println("────────");
        System.out.flush();
    }
}
