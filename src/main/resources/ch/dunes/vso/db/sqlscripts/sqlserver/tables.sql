CREATE TABLE VMO_WorkflowToken (id INT PRIMARY KEY, globalState VARCHAR(255), currentItemState VARCHAR(255));
CREATE TABLE VMO_WorkflowTokenContent (id INT PRIMARY KEY);
CREATE TABLE VMO_SubWorkflowToken (id INT PRIMARY KEY, globalState VARCHAR(255));
CREATE TABLE VMO_SubWorkflowTokenContent (id INT PRIMARY KEY);
CREATE TABLE VMO_WorkflowInput (id INT PRIMARY KEY, workflowTokenId INT);
CREATE TABLE VMO_WorkflowInputContent (id INT PRIMARY KEY, workflowInputId INT);
CREATE TABLE VMO_Task (id INT PRIMARY KEY, taskState INT);
