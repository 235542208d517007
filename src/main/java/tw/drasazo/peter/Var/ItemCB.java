/*
 * Abstract callback that holds an index, a segment number and up to two payload objects set at
 * construction. Fields a constructor does not set stay 0 or null. Each subclass implements exec to
 * handle a result.
 */
package tw.drasazo.peter.Var;

public abstract class ItemCB {
	public int idx=0;
	public int seg=0;
	public Object data;
	public Object data2;

	public ItemCB(){}

	public ItemCB(Object data){
		this.data = data;
	}

	public ItemCB(Object data, int idx){
		this.data = data;
		this.idx = idx;
	}

	public ItemCB(Object data, Object data2){
		this.data = data;
		this.data2 = data2;
	}

	public ItemCB(int seg, int idx){
		this.seg = seg;
		this.idx = idx;
	}

	public ItemCB(int idx){
		this.idx = idx;
	}

	public ItemCB(int idx, Object data, Object data2){
		this.data = data;
		this.data2 = data2;
		this.idx = idx;
	}

	public abstract void exec(Object result);

}
