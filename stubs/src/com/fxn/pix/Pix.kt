// Stand-in for the Pix media picker's Pix activity: lists the device's images and videos and returns the picked paths.
package com.fxn.pix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import invision.app.invision.chatsdk.R

import java.io.File

/**
 * Media picker: lists the device's images (and videos) newest first and returns the picked paths
 * under IMAGE_RESULTS once options.count have been tapped.
 */
class Pix : AppCompatActivity() {

    companion object {
        const val IMAGE_RESULTS = "image_results"

        fun start(activity: Activity, options: Options) {
            val intent = Intent(activity, Pix::class.java).putExtra("options", options)
            activity.startActivityForResult(intent, options.requestCode)
        }
    }

    private val picked = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pix_activity)
        val options = intent.getSerializableExtra("options") as? Options ?: Options()
        requestedOrientation = options.screenOrientation
        findViewById<View>(R.id.pixClose).setOnClickListener { finish() }
        val paths = loadMedia(options)
        findViewById<TextView>(R.id.pixEmpty).visibility = if (paths.isEmpty()) View.VISIBLE else View.GONE
        val grid = findViewById<RecyclerView>(R.id.pixGrid)
        grid.layoutManager = GridLayoutManager(this, options.spanCount)
        grid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.pix_item, parent, false)
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun getItemCount(): Int {
                return paths.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val thumb = holder.itemView.findViewById<ImageView>(R.id.pixThumb)
                Glide.with(thumb).load(File(paths[position])).into(thumb)
                holder.itemView.setOnClickListener { pick(paths[position], options.count) }
            }
        }
    }

    private fun pick(path: String, count: Int) {
        if (!picked.contains(path)) picked.add(path)
        if (picked.size >= count) {
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(IMAGE_RESULTS, picked))
            finish()
        }
    }

    // Images, plus videos no longer than the limit unless excluded; newest first.
    private fun loadMedia(options: Options): List<String> {
        val type = MediaStore.Files.FileColumns.MEDIA_TYPE
        var selection = "$type=?"
        val args = arrayListOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
        if (!options.excludeVideos) {
            val duration = MediaStore.Video.VideoColumns.DURATION
            selection += " OR ($type=? AND ($duration IS NULL OR $duration<=?))"
            args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            args.add((options.videoDurationLimitinSeconds * 1000L).toString())
        }
        val paths = ArrayList<String>()
        contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.MediaColumns.DATA),
            selection,
            args.toTypedArray(),
            MediaStore.MediaColumns.DATE_ADDED + " DESC"
        )?.use {
            while (it.moveToNext()) it.getString(0)?.let { path -> paths.add(path) }
        }
        return paths
    }
}
