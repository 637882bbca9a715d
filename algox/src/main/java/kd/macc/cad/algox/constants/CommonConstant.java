package kd.macc.cad.algox.constants;

public class CommonConstant {
    /**
     * Cost driver id of the rework completion quantity, written as a DataSet long literal.
     */
    public static final String ISREWORK_FINISH_VALUE = "844090490004888582L";
}
