/*
 * Holds one menu entry: public string and numeric fields that setValue fills by numeric key, plus
 * two lazily created tables for extra values keyed by index. Callers read those tables through
 * getAttribute and getIntAttribute, which give null or -1 when a value is absent. serialize writes
 * parentId, position, five strings and the attribute table to bytes in a fixed order that any
 * reader must follow.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Option {
	public String title, text, label, imageUrl, link, caption, summary, extra;
	/**
	 * Here -1 marks position, groupId and parentId as unset; isPositioned relies on this for
	 * position.
	 */
	public int width, height, position = -1, groupId = -1, parentId = -1;
	public byte type, flags, kind;
	public int counter;
	public Hashtable intAttributes;
	public Hashtable attributes;
	public boolean flagged;
	public int depth;
	
	public final void setField(int key, String val){
		setValue(key, val, 0, 0);		
	}
	
	/**
	 * dir 0 adds amt to counter; any other dir subtracts it.
	 */
	public final void adjustCounter(int dir, int amt){
		if(dir == 0)
			counter += amt;
		else
			counter -= amt;
	}
	
    public final boolean isPositioned(){
    	if(position == -1)
    		return false;
    	else
    		return true;
    }
    
	/**
	 * A null val stores valueType under the index in intAttributes instead of setting a field,
	 * with any type other than 1, 3, 4 and 99 turned into 99. Numeric keys parse val with
	 * Integer.parseInt, so non-numeric text throws NumberFormatException. Unlisted keys store val
	 * in attributes under the index, not under the key.
	 */
	public final void setValue(int key, String val, int index, int valueType){
		if(val == null){
			if(intAttributes == null){
				intAttributes = new Hashtable();
			}
			if(valueType != 1 && valueType != 4 && valueType != 3 && valueType != 99)
				valueType = 99;
			intAttributes.remove(String.valueOf(index));
			intAttributes.put(String.valueOf(index), new Integer(valueType));
			return;
		} 
		switch(key){
			case 4:	
				title = val;
				break;
			case 1:	
				text = val;
				break;
			case 91:	
				imageUrl = val;
				break;						
			case 57:	
				label = val;
				break;
			case 2:
				link = val;
				break;	
			case 53:
				parentId = Integer.parseInt(val);	
				break;			
			case 55:
				caption = val;
				break;			
			case 92:
				width = Integer.parseInt(val);
				break;			
			case 93:	
				height = Integer.parseInt(val);
				break;
			case 54:	
				position = Integer.parseInt(val);
				break;	
			case 69:	
				type = (byte)Integer.parseInt(val);
				// The value is narrowed to a byte before the check, so for example "257" becomes 1
				// and is accepted.
				if(type != 1 && type != 4 && type != 3 && type != 99){
					type = 99;
					return;
				}
				break;
			case 70:	
				flags = (byte)Integer.parseInt(val);
				break;	
			case 58:	
				kind = (byte)Integer.parseInt(val);
				break;	
			default:		
				if(this.attributes == null){
					this.attributes = new Hashtable();
				}
				if(this.attributes != null){
					this.attributes.remove(String.valueOf(index));
					this.attributes.put(String.valueOf(index), val);
				}				
		}		
	}
	
/**
 * Returns -1 when the key is absent or not a number; a table not yet created also gives -1,
 * because the NullPointerException is caught.
 */
public final int getIntAttribute(String key){
	int value = -1;
try{
	if(intAttributes.get(key) != null)
		value = Integer.parseInt(intAttributes.get(key).toString());
}catch(Exception e){
}
	return value;
}
public final String getAttribute(String key){
	String value = null;
try{
	if(attributes != null && attributes.get(key)!= null)
		value = attributes.get(key).toString();
}catch(Exception e){
}
	return value;
}	
public final boolean hasContent(){
	if(label == null && (attributes == null || attributes.isEmpty()))
		return false;
		
	return true;
}

/**
 * Prefers intAttributes keys whenever that table exists, even if attributes also holds entries;
 * gives null when neither table exists.
 */
public final Enumeration attributeKeys(){
	
	if (intAttributes == null) {
		if(attributes != null)
			return attributes.keys();
		else
			return null;
		
	} else
		return intAttributes.keys();
		
}
/**
 * Sets only caption and position from msg and id; other fields keep their defaults.
 */
public Option(String msg, int id, boolean flag, int i) {
	caption = msg;
	position = id;	
}
	
    public Option() {
    }
    
    /**
     * Sets depth to 1 and narrows type to a byte.
     */
    public Option(String msg, int type, int id, int i) {
    	depth = 1;
    	title = msg;
    	position = id;
    	this.type = (byte)type;
    }
    

/**
 * Layout: two ints, five UTF strings (title, text, label, imageUrl, link), an int count, then each
 * attribute as its value followed by its key. Any exception, including writeUTF rejecting a string
 * too long to encode, makes the result null.
 */
public static final byte[] serialize(Option option) throws IOException {
	ByteArrayOutputStream bytes = null;
	DataOutputStream dos = null;
	String temp = null;
	try {
		bytes = new ByteArrayOutputStream();
		dos = new DataOutputStream(bytes);
		
		dos.writeInt(option.parentId);
		dos.writeInt(option.position);
		
		// Null strings are written as "¤"
		if(option.title == null)
			temp = "¤";
		else
			temp = option.title;
		dos.writeUTF(temp);			
		
		if(option.text == null)
			temp = "¤";
		else
			temp = option.text;
		dos.writeUTF(temp);	
		
		if(option.label != null)
			temp = option.label;
		else
			temp = "¤";
		dos.writeUTF(temp);
		
		if(option.imageUrl != null)
			temp = option.imageUrl;
		else
			temp = "¤";
		dos.writeUTF(temp);
		
		if(option.link == null)
			temp = "¤";
		else
			temp = option.link;
		dos.writeUTF(temp);
		
				
		if(option.attributes != null){
			
			// The count comes first so a reader knows how many value/key pairs follow; pairs come
			// in Hashtable enumeration order.
			dos.writeInt(option.attributes.size());
			Enumeration keys = option.attributes.keys();
			while(keys.hasMoreElements()){
				temp = (String)keys.nextElement();
				String val = (String)option.attributes.get(temp);
				if(val == null)
					val =  "¤";
								
				dos.writeUTF(val);
				dos.writeUTF(temp);
			}
		} else{
			dos.writeInt(0);
		}

		dos.flush();
		
		
	} catch(Exception e){
		return null;
	} finally{
		if(bytes != null)
			bytes.close();
		if(dos != null)
			dos.close();
	}
	
	// The bytes are still readable after close, as closing a ByteArrayOutputStream has no effect
	// on its buffer.
	return bytes.toByteArray();
}
}
