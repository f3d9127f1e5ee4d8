package mobi.garleto.moff.lib;

import android.content.Context;

class MoffManagerCompat {

    private static final String TAG = MoffManagerCompat.class.getSimpleName();

    /**
     * Always builds a new MoffManager; init calls it only once.
     */
    static MoffManager getInstance(Context context) {
        return new MoffManager(context);
    }
}
