package jp.mitenia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * IndexedMap
 *
 * Collections FrameworkのLinkedHashMapは、追加した順に要素を取り出すことができますが、
 * 登録順序が先頭から何番目かを調べる方法が標準では用意されていません。
 *
 * そこで、indexOfKey(K key)等にてインデックスを取り扱えるように拡張しました。
 *
 */
public class IndexedMap<K, V> extends LinkedHashMap<K, V> implements Cloneable, Serializable {

    private static final long serialVersionUID = 6028714385242672985L;

    // --- 一連順番のインデックス管理対象 ---
    // 　・Keyの登録順に配置されるので、Keyの順番を変更後、他の動作でコレクションを
    //   　編集するとインデックスの順番が変更となる場合あり
    // 　・無期限のLinkedHashMapであり、ソフトリフェレンス化した場合は整合性が崩れるので
    //   　注意
    private ArrayList<K> indexList = null;

    /**
     * Renames a key: the value and index position carry over to newKey, replacing any entry
     * already under newKey. Does nothing when oldKey is absent or maps to null. The map's own iteration order puts newKey last, so it can differ
     * from the getKey order afterwards.
     */
    public void updateKey(K oldKey, K newKey){
        V value = this.get(oldKey);
        if( value == null ) return;

        int nIdx = indexList.indexOf(oldKey);
        if( nIdx == -1 ) return;

        // remove() also drops oldKey from indexList, leaving nIdx as the slot for newKey.
        // super.put bypasses put(), which would append newKey a second time.
        this.remove(oldKey);
        // An entry already under newKey is replaced, so its index slot goes too.
        int existing = indexList.indexOf(newKey);
        if( existing != -1 ){
            indexList.remove(existing);
            if( existing < nIdx ) nIdx--;
        }
        super.put(newKey, value);
        indexList.add(nIdx, newKey);
    }

    /**
     * オブジェクトのクローンを作成する。
     * これはshallow cloneで、各値については参照のコピーだけになります。
     *
     * @return クローンオブジェクト
     */
    @Override
    public Object clone() {
        // super.clone copies only the indexList reference. Without a fresh list, the clone and the
        // original would share one index order.
        IndexedMap<K, V> newObject = (IndexedMap<K, V>) super.clone();
        if( indexList != null ){
            newObject.indexList = (ArrayList<K>) indexList.clone();
        }
        return newObject;
    }

    @Override
    public void clear() {
        super.clear();
        // Null rather than empty. put() recreates the list, and the index readers treat null as
        // empty.
        indexList = null;
    }

    @Override
    public V put(K key, V value){
        // Only a new key is appended, so replacing a value keeps the key's position.
        if(!super.containsKey(key)){
            if( indexList == null ){
                indexList = new ArrayList<K>();
            }
            indexList.add(key);
        }
        return super.put(key, value);
    }

    @Override
    public V remove(Object key){
        if(super.containsKey(key)){
            // key is typed Object, so this is ArrayList.remove(Object) even for Integer keys, not
            // removal by position.
            indexList.remove(key);
        }
        return super.remove(key);
    }

    // LinkedHashMap adds and removes entries in these without put() or remove(), so each one is
    // followed by bringing the key's index slot in line with the map.
    @Override
    public void putAll(Map<? extends K, ? extends V> map){
        for( Map.Entry<? extends K, ? extends V> e : map.entrySet() ){
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V putIfAbsent(K key, V value){
        return index(key, super.putIfAbsent(key, value));
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> function){
        return index(key, super.computeIfAbsent(key, function));
    }

    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> function){
        return index(key, super.computeIfPresent(key, function));
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> function){
        return index(key, super.compute(key, function));
    }

    @Override
    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> function){
        return index(key, super.merge(key, value, function));
    }

    private V index(K key, V result){
        boolean indexed = indexList != null && indexList.contains(key);
        if( super.containsKey(key) && !indexed ){
            if( indexList == null ){
                indexList = new ArrayList<K>();
            }
            indexList.add(key);
        } else if( !super.containsKey(key) && indexed ){
            indexList.remove(key);
        }
        return result;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return super.removeEldestEntry(eldest);
    }

    // --- インデックス対応の拡張メソッド ---
    /**
     * 番号指定の値削除
     *
     * @param index 削除インデックス番号
     * @return 取り出した値
     */
    public V removeAt(int index){
        // Null when nothing was ever put or after clear(). Otherwise an index outside 0..size()-1
        // throws IndexOutOfBoundsException.
        K key = this.getKey(index);
        if( key == null ) return null;
        return remove(key);
    }

    /**
     * 指定インデックスの値の取得
     *
     * @param index 値取得対象のインデックス（0スタート）
     * @return 取り出した値
     */
    public V getValue(int index){
        K key = this.getKey(index);
        if( key == null ) return null;
        return super.get(key);
    }

    /**
     * 指定インデックスのキー取得
     *
     * @param index キー取得対象のインデックス（0スタート）
     * @return 取り出したキー
     */
    public K getKey(int index){
        if( indexList == null ) return null;
        return indexList.get(index);
    }

    /**
     * 指定インデックスの取得
     *
     * @param value 検索値
     * @return 0スタートでのインデックス位置
     */
    public int indexOfValue(V value){
        if( value == null ) return -1;

        // Linear scan that returns the first equal value, so duplicate values report the lowest
        // index.
        for( int i = 0; i < this.size(); i++ ){
            if( value.equals( getValue(i) )){
                return i;
            }
        }
        return -1;
    }

    /**
     * キーの指定インデックスの取得
     *
     * @param key キー文字列
     * @return 0スタートでのインデックス位置
     */
    public int indexOfKey(K key){
        if( indexList == null ) return -1;
        return indexList.indexOf(key);
    }

    /**
     * Mapの値を要素の配列としてコピーします。
     *
     * @param a 値を格納する同じサイズの配列
     * @return 指定の配列に値設定した配列
     */
    public V[] toArray(V[] a){
        if( a == null ) return null;
        // The array must match size() exactly. Any other length returns null instead of
        // allocating.
        if( a.length != size() ) return null;

        for( int i = 0; i < a.length; i++ ){
            a[i] = getValue(i);
        }
        return a;
    }

}
