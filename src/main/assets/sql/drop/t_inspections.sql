DROP TABLE IF EXISTS t_inspections
