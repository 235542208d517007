/*
 * Lists keypad keys, each carrying the character asc it stands for.
 */
package tw.drasazo.peter.ui;

public enum Key {
    n1('1'), n2('2'), n3('3'), n4('4'), n5('5'), n6('6'), n7('7'), n8('8'), n9('9'), n0('0'),
    nA('A'), nB('B'), nC('C'), nD('D'), nE('E'), nF('F'), nG('G'), nH('H'), nI('I'), nJ('J'), nK('K'), nL('L'), nM('M'), nN('N'), nO('O'), nP('P'), nQ('Q'), nR('R'), nS('S'), nT('T'), nU('U'), nV('V'), nW('W'), nX('X'), nY('Y'), nZ('Z'),
    na('a'), nb('b'), nc('c'), nd('d'), ne('e'), nf('f'), ng('g'), nh('h'), ni('i'), nj('j'), nk('k'), nl('l'), nm('m'), nn('n'), no('o'), np('p'), nq('q'), nr('r'), ns('s'), nt('t'), nu('u'), nv('v'), nw('w'), nx('x'), ny('y'), nz('z'),
    /**
     * asc is not unique: nEnter and nCall share '\r', and nSpace and Null share ' ', so compare
     * constants, not asc.
     */
    nBP('\b'), nSwap('\f'), nEnter('\r'), nCall('\r'),
    nStar('*'), nSharp('#'), nSpace(' '), Null(' ');
    public final char asc;
    private Key(char c) { asc = c; }
}
