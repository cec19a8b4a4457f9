public class FileInfo {

    public String name = "";
    /**
     * -1 marks a timestamp or priority that has not been set.
     */
    public long timestamp = -1;
    public int priority = -1;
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

    public void setPriority(int priority){
        this.priority = priority;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setName(String name){
        this.name = name;
    }

    public int getPriority(){
        return priority;
    }

    /**
     * Only the name counts; timestamp, priority, pinned and connection are ignored. Objects of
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
