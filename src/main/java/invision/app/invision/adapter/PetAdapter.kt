/*
 * Lists pets in the home screen's pet sheet; the one flag fromChat picks both each row's action
 * label and the code its tap hands to the ClickInterface along with the pet.
 */
package invision.app.invision.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import invision.app.invision.chatsdk.R
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.PetWrapper

/**
 * Rows of the home screen's pet sheet. A tapped pet is reported as -2 (chat) or -3 (call).
 */
class PetAdapter(
    private val clickInterface: ClickInterface,
    private val primaryColor: Int,
    private val pets: ArrayList<PetWrapper>,
    private val fromChat: Boolean
) : RecyclerView.Adapter<PetAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_pet, parent, false))
    }

    override fun getItemCount(): Int {
        return pets.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val pet = pets[position]
        holder.tvPetName.text = pet.name
        // Null or blank parts are dropped: breed "Beagle", species null and age "3" give "Beagle ·
        // 3".
        holder.tvPetDetail.text = listOf(pet.breed, pet.species, pet.age).filterNot { it.isNullOrBlank() }.joinToString(" · ")
        holder.tvAction.text = if (fromChat) "Chat" else "Call"
        // primaryColor is a colour value, not a resource id, and replaces the label's whole
        // background.
        holder.tvAction.setBackgroundColor(primaryColor)
        holder.itemView.setOnClickListener {
            clickInterface.onItemClick(if (fromChat) -2 else -3, pet)
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPetName: TextView = itemView.findViewById(R.id.tvPetName)
        val tvPetDetail: TextView = itemView.findViewById(R.id.tvPetDetail)
        val tvAction: TextView = itemView.findViewById(R.id.tvAction)
    }
}
