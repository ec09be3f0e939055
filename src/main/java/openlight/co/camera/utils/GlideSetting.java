/*
 * Glide module that stores a disk cache in the app's internal cache directory, prefers ARGB_8888
 * decoding, and enlarges the memory cache and the bitmap pool beyond MemorySizeCalculator's
 * device-based sizes; it registers no components.
 */
package openlight.co.camera.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class GlideSetting implements GlideModule {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, MAX_CACHE_SIZE));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        // Both sizes are 20% above the calculated defaults and truncated by the int cast; for
        // example, 10,000,000 becomes 12,000,000.
        int memoryCacheSize = (int) (defaultMemoryCacheSize * 1.2);
        int bitmapPoolSize = (int) (defaultBitmapPoolSize * 1.2);
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        builder.setBitmapPool(new LruBitmapPool(bitmapPoolSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
