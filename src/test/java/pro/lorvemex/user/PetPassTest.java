/*
 * Covers pets on the 我的 tab: binding one through the form, adding and deleting a health record,
 * and the pet pass. The pass tests read the code printed under the pass, bind a collar tag made
 * from that code, and then play hospitals and finders through ProfileTest's operator helper.
 * Photos for the pickers come from photo(), which ServicesTest and ProfileTest also use.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pro.lorvemex.user.ProfileTest.operator;
import static pro.lorvemex.user.ProfileTest.pet;
import static pro.lorvemex.user.ProfileTest.signUp;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import phone.Screen;

/** Pets on the 我的 tab: binding, health records and the pet pass with hospitals, finders and the collar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetPassTest {
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** A photo file on this machine, for the picker. */
    static String photo() throws Exception {
        // The temp file has a fresh name on each call and is deleted when the JVM exits.
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Each pixel packs red x*4, green y*5 and a fixed blue 0x80. At the far corner, red is
        // 63*4=252 and green is 47*5=235, so no channel passes 255 or spills into the next.
        // Multiplication binds tighter than the shifts, and the shifts bind tighter than the ORs.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | 0x80);
        ImageIO.write(image, "jpg", file);
        return file.getPath();
    }

    /** The code printed under the pass's QR, as a hospital reads it. */
    private String passCode() {
        // The prefix 宠物健康码： is six characters long, so substring(6) leaves just the code. If no
        // line has the prefix, the failure message lists every text on screen.
        for (String line : screen.texts()) if (line.startsWith("宠物健康码：")) return line.substring(6);
        throw new AssertionError(screen.texts());
    }

    @Test
    public void aBoundPetShowsOnTheProfileAndTheHome() throws Exception {
        signUp(screen, "米粒妈");
        screen.tap("绑定毛孩子");
        screen.type("它叫什么", "米粒");
        screen.type("例如：中华田园猫", "布偶");
        screen.tap("选择生日");
        screen.date(2023, 5, 1);
        screen.tap("选择它的照片");
        screen.pick(photo());
        screen.tap("绑定");
        assertEquals("已绑定米粒", screen.toast());
        assertTrue(screen.shows("生日 2023-05-01"));
        assertTrue(screen.shows("看照片"));
        screen.activity().showTab("猫狗圈");
        screen.settle();
        assertTrue(screen.texts().toString(), screen.shows("米粒"));
    }

    @Test
    public void aHealthRecordIsAddedAndDeleted() throws Exception {
        signUp(screen, "阿宽");
        pet(screen, "球球");
        screen.tap("球球");
        screen.tap("添加健康记录");
        screen.tap("保存记录");
        assertEquals("请填写记录标题", screen.toast());
        screen.type("例如：猫三联", "猫三联加强针");
        screen.tap("保存记录");
        assertEquals("健康记录已保存", screen.toast());
        assertTrue(screen.shows("猫三联加强针"));
        screen.tap("删除本人记录");
        screen.tap("确认删除");
        assertEquals("已删除这条记录", screen.toast());
        assertFalse(screen.shows("猫三联加强针"));
    }

    @Test
    public void theOwnerApprovesAHospitalAndSeesAFinder() throws Exception {
        signUp(screen, "橘子");
        pet(screen, "阿橘");
        screen.tap("宠物定位");
        screen.tap("阿橘 · 宠物通行证");
        String code = passCode();
        // The collar tag is built from this pet's own pass code instead of a fixed value; the next
        // test reuses one such tag to check that a second pet is refused.
        screen.type("例如：COLLAR-SG-0001", "COLLAR-" + code);
        screen.tap("开启走失寻宠模式");
        screen.tap("保存项圈与寻宠设置");
        assertEquals("已绑定项圈 COLLAR-" + code, screen.toast());
        // A poll that fails while the phone is offline does not stop the next one.
        screen.network(false);
        screen.waitFor(4500);
        screen.network(true);
        operator("pet-pass/found", "code", code, "location", "人民公园东门", "name", "王先生");
        // This second wait gives the polling time to bring in the finder's report once the phone
        // is back online.
        screen.waitFor(4500);
        assertTrue(screen.texts().toString(), screen.shows("发现地点：人民公园东门"));
        operator("pet-pass/request", "code", code, "hospital", "瑞鹏宠物医院");
        // The hospital request is pulled in by the refresh button. The finder's clue, which came
        // in through polling, must still show after the refresh.
        screen.tap("刷新申请和线索");
        assertTrue(screen.shows("瑞鹏宠物医院 · 待您批准"));
        assertTrue(screen.shows("发现地点：人民公园东门"));
        screen.tap("批准7天");
        assertEquals("已批准医院授权", screen.toast());
        assertTrue(screen.shows("瑞鹏宠物医院 · 已授权"));
        // Once the owner has approved, a scan by that same hospital returns the pet's record.
        assertEquals("阿橘", operator("pet-pass/scan", "code", code, "hospital", "瑞鹏宠物医院").getJSONObject("pet").getString("name"));
    }

    @Test
    public void aCollarBoundToAnotherPetIsRefused() throws Exception {
        signUp(screen, "两只猫");
        pet(screen, "大福");
        pet(screen, "小福");
        screen.tap("宠物定位");
        screen.tap("大福 · 宠物通行证");
        String tag = "COLLAR-" + passCode();
        screen.type("例如：COLLAR-SG-0001", tag);
        screen.tap("保存项圈与寻宠设置");
        // The first pass is closed before the second pet's pass is opened from the same list.
        screen.tap("关闭");
        screen.tap("小福 · 宠物通行证");
        screen.type("例如：COLLAR-SG-0001", tag);
        screen.tap("保存项圈与寻宠设置");
        assertEquals("该项圈编号已绑定其他宠物", screen.toast());
    }
}
