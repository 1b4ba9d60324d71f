/*
 * Starts with noproducts.jad and checks that implMode is 0, the context has no extra and no line
 * shows text 441; the JAD counts only on a JVM's first start.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class MoreGamesOffTest
{
	@Test
	public void withoutProductsThereIsNoMoreGamesEntry() throws Exception
	{
		GameContext c = start("src/test/resources/noproducts.jad");
		BoardScreen screen = TextFactory.midlet.screen;
		assertEquals(0, screen.implMode);
		assertFalse(c.hasExtra);
		assertFalse(lines().contains(TextFactory.getText(441).toString()));
		assertFalse(screen.isEnabled(-1));
	}
}
