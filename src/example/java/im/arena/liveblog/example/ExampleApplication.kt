/*
 * Configures LiveBlog with the application when the process starts.
 */
package im.arena.liveblog.example

import android.app.Application
import im.arena.liveblog.LiveBlog

class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveBlog.configure(this)
    }
}
