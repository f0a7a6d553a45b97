import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Device key codes turned into the codes the game switches on. */
public class KeysTest {

    @Test
    public void softKeysAndDigitsTranslate() {
        assertEquals(21, ShapeDraw.translateKey(-6));
        assertEquals(22, ShapeDraw.translateKey(-7));
        for (int key = '0'; key <= '9'; key++) assertEquals(key, ShapeDraw.translateKey(key));
    }
}
