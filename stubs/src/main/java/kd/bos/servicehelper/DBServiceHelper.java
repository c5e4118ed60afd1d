/* Stand-in for the platform's database service: global ids come from the store's id sequence. */
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.get().newId();
    }
}
