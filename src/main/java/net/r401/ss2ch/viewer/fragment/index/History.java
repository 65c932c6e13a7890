/*
 * A bounded history of list states for going back. push appends a copy of the Base, the scroll
 * position and the current listType to three parallel lists. It skips an entry equal to the last
 * one and drops the oldest entry above 20. removeLast pops all three together, so the lists keep
 * the same length.
 */
package net.r401.ss2ch.viewer.fragment.index;

import java.util.LinkedList;

import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.ListType;

/**
 * リストの変更履歴を保存するクラス
 */
public class History {
    ListType listType = ListType.ARCHIVES;

    /**
     * Shared by every History instance; pushing a 21st entry removes index 0, keeping 20.
     */
    static int limit = 20;
    LinkedList<Base> baseList = new LinkedList<>();

    //ポジション単体を別に保存しておく
    LinkedList<Integer> positions = new LinkedList<>();

    LinkedList<ListType> typeList = new LinkedList<>();


    /**
     * Compares only against the newest entry, so a repeated state is skipped only when it comes
     * twice in a row.
     */
    private Boolean isDuplicate(Base index){
        if(baseList.size() == 0) return false;

        //前回の履歴と同じ条件かチェックする
        Base lastIndex = baseList.getLast();
        if( !lastIndex.listId.equals(index.listId ) ) return false;
        if( lastIndex.type != index.type ) return false;
        if( !lastIndex.page.equals(index.page)) return false;
        if( !lastIndex.viewMode.equals(index.viewMode)) return false;
        if( !lastIndex.layout.equals(index.layout)) return false;
        if( !lastIndex.filter.equals(index.filter)) return false;

        return true;
    }




    public void push(Base index, int position){
        if(isDuplicate(index)) return;
        Base pushIndex = index.copy();
        // The position is also written into the stored entry's limit field.
        pushIndex.limit = position;
        baseList.add(pushIndex);
        positions.add(position);
        typeList.add(listType);

        if(baseList.size() >  limit){
            baseList.remove(0);
            positions.remove(0);
            typeList.remove(0);

        }
    }
    /**
     * pollLast returns null on an empty list rather than throwing, so an extra call is harmless.
     */
    public void removeLast(){
        baseList.pollLast();
        positions.pollLast();
        typeList.pollLast();
    }

    /**
     * getLast throws NoSuchElementException when empty; check size() first.
     */
    public Base peekLast(){
        return baseList.getLast();
    }

    public void setListType(ListType type){
        // Round-trips through the key, so listType holds the value fromKey returns.
        listType = ListType.fromKey(type.getKey());
    }
    public int size(){
        return positions.size();
    }
}
