package ch.dunes.vso.app.controller;

/**
 * The command that schedules a workflow as a task. There is no scheduler in this program: the
 * class only anchors the bundle that Action_StartWorkflow loads.
 */
public class Action_CreateTask {
}
