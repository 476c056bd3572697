package lv.synerix.signanywhere.dialog;

import javafx.scene.control.ListView;

/** Requests a new layout pass for the given list. 
 */
class ListLayoutTask implements Runnable {
	
	/**
	 * The raw type lets refreshList pass a ListView of any item type.
	 */
	final ListView list;
	
	ListLayoutTask(ListView list) {
		this.list = list;
	}

	@Override
	public void run() {
		list.requestLayout();
	
	}
}
