/**
 * Computes an Adler-32 checksum incrementally. update splits the packed value into the low sum s1
 * and the high sum s2. It adds bytes in blocks of at most 3800, reduces both sums modulo 65521
 * after each block, then repacks them. getChecksum returns the result as an unsigned value.
 */
public final class AdlerChecksum {

    public int checksum = 1;

    public final long getChecksum(){
        return (0xFFFFFFFFL & checksum);
    }

    public final void update(byte[] data, int offset, int length) {

        int s1 = 0xFFFF & checksum;
        int s2 = checksum >>> 16;
        
        while(length > 0){

            // process in blocks small enough that the sums cannot overflow before the modulo
            int k = 3800;

            if(k > length) k = length;
            
            length -= k;
           	
            while(--k >= 0){
            
                s1 += data[offset++] & 0xFF;
                s2 += s1;
            }

            s1 %= 65521;
            s2 %= 65521;
        }

        checksum = s1 | (s2 << 16);
    }
}
