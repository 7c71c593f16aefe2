/*
 * Compares two ByteStrings byte by byte, giving false for a null argument or differing lengths.
 */
package layout.ae.persist

import com.google.protobuf.ByteString

fun ByteString.same(src:ByteString?):Boolean{
    if(src==null){
        return false
    }
    if(src.size()!=this.size()){
        return false
    }
    (0..src.size()-1).forEach {
        if(src.byteAt(it)!=this.byteAt(it)){
            return false
        }
    }
    return true
}
