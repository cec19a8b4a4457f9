public class FileInfo {

    public String name = "";
    /**
     * -1 marks a timestamp or an original size that has not been set.
     */
    public long timestamp = -1;
    public int originalSize = -1;
    public boolean pinned;

    public FileConnection2 connection;

    public FileInfo(){}

    public FileInfo(String name){
        setName(name);
    }

    public long getTimestamp(){
        return timestamp;
    }

    public String getName(){
        return name;
    }

    public void setOriginalSize(int originalSize){
        this.originalSize = originalSize;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setName(String name){
        this.name = name;
    }

    public int getOriginalSize(){
        return originalSize;
    }

    /**
     * Only the name counts; timestamp, originalSize, pinned and connection are ignored. Objects of
     * different classes are never equal, even a subclass with the same name.
     */
    public boolean equals(Object obj){
        if(obj == null || getClass() != obj.getClass()) return false;
        FileInfo other = (FileInfo)obj;
        if(name == null){
            if(other.name != null) return false;
        } else if(!name.equals(other.name)) return false;
        return true;
    }

    public int hashCode(){
        return name.hashCode();
    }

    public String toString(){
        return Cp1251Text.concat6("[", Integer.toHexString(super.hashCode()).toUpperCase(), "][", getClass().getName(), "] ", name);
    }
}
