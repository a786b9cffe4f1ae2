/*
 * Holds the UTF-8 charset used to encode response bodies and decode request bodies.
 */
package dorrotia.stuff;

import java.nio.charset.Charset;

public class Kit {

    public static final Charset CHARSET = Charset.forName("UTF-8");

}
