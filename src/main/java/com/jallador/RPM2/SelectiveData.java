/*
 * Mutable holder with ten public integer lists (f1 to f4, gx to gz, ax to az) and a public count.
 * It has no methods, so nothing here ties count to the list sizes; callers fill and read it
 * directly.
 */
package com.jallador.RPM2;

import java.util.ArrayList;

public class SelectiveData {

    public ArrayList<Integer> f1Points = new ArrayList<Integer>();
    public ArrayList<Integer> f2Points = new ArrayList<Integer>();
    public ArrayList<Integer> f3Points = new ArrayList<Integer>();
    public ArrayList<Integer> f4Points = new ArrayList<Integer>();
    public ArrayList<Integer> gxPoints = new ArrayList<Integer>();
    public ArrayList<Integer> gyPoints = new ArrayList<Integer>();
    public ArrayList<Integer> gzPoints = new ArrayList<Integer>();
    public ArrayList<Integer> axPoints = new ArrayList<Integer>();
    public ArrayList<Integer> ayPoints = new ArrayList<Integer>();
    public ArrayList<Integer> azPoints = new ArrayList<Integer>();
    public int count;

}
