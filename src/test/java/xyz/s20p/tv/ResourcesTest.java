/*
 * Walks every nested class of R and every field in it, asking the app's Resources for the name of
 * each field's int value. A field whose value names a different resource fails with both names in
 * the message.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** public.xml pins each resource to R.java's value; a missing pin would resolve to another name. */
    @Test public void everyRFieldResolvesToItsOwnName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDeclaredClasses yields resource types such as id or layout, and getSimpleName
        // supplies the type part of the full resource name.
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field field : type.getDeclaredFields())
                assertEquals("xyz.s20p.tv:" + type.getSimpleName() + "/" + field.getName(),
                        context.getResources().getResourceName(field.getInt(null)));
    }
}
