/*
 * Checks that 1000 successive correlators from one generator are all distinct, relying on Set.add
 * returning false for a value already seen.
 */
package garvaza.common;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CorrelatorGeneratorTest {

    @Test
    public void correlatorsAreUnique() {
        CorrelatorGenerator generator = new CorrelatorGenerator();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 1000; i++) {
            assertTrue(seen.add(generator.getUniqueCorrelator()));
        }
    }

}
