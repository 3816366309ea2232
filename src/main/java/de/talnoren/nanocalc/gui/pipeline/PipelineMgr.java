package de.talnoren.nanocalc.gui.pipeline;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton responsible for the processing of {@link PipelineSheet}s.
 */
public class PipelineMgr {
    
    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and only once.
     */
    private static class PipelineMgrHolder {
        private static final PipelineMgr INSTANCE = new PipelineMgr();
    }
    
    public static PipelineMgr getInstance() {
        return PipelineMgrHolder.INSTANCE;
    }
    
    /**
     * Depth-first walk that prints every node upstream of pe before pe itself, then follows
     * downstream nodes. A null node stands for an unconnected connector and ends that branch, and
     * so does a node already on the walk's path (a loop).
     */
    private void iterate(PipelineNode pe, Set<PipelineNode> tagged, Set<PipelineNode> path) {
        if(pe == null || !path.add(pe))
            return;
        
        //Iterate over leading elements.
        for (PipelineConnector pc : pe.getInputConnectors()) {
            if(!tagged.contains(pc.getLinkedElement())) {
                if(pc.getLinkedElement() == null)
                    System.out.println(pe.getClass().getSimpleName() + " has missing input.");
                iterate(pc.getLinkedElement(), tagged, path);
            }
        }
        
        // Each node is printed only once. If getResources throws, nothing is printed, but the
        // node is still tagged.
        if(!tagged.contains(pe))
            try {
                System.out.println(pe.getClass().getSimpleName() + " --- " + Arrays.toString(pe.getResources()));
            } catch (Exception ex) {}
        tagged.add(pe);
        
        //Iterate over following elements.
        for (PipelineConnector pc : pe.getOutputConnectors())
            iterate(pc.getLinkedElement(), tagged, path);
        path.remove(pe);
    }
    
    /**
     * Only starting points begin a walk, numbered from 0. Any node that no walk reaches is then
     * listed as unused.
     */
    public void parseSheet(PipelineSheet ps) {
        int counter = 0;
        Set<PipelineNode> tagged = new HashSet<PipelineNode>();
        for (PipelineNode pe : ps.getElements()) {
            if(pe.isStartingPoint() && !tagged.contains(pe)) {
                System.out.println("Pipeline #" + counter++);
                iterate(pe, tagged, new HashSet<PipelineNode>());
                System.out.println("------------------------------");
            }
        }
        System.out.print("Unused elements: ");
        for (PipelineNode pe : ps.getElements())
            if(!tagged.contains(pe))
                System.out.print(pe.getClass().getSimpleName() + ", ");
        System.out.println();
        System.out.println("==============================");
    }
    
}
